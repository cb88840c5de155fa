package app.battle;

/** The unit AI base under the name UnitAi reads the type table by (UnitDefinitions.unitTypes). */
public class UnitDefinitions extends UnitBase {
}
