package app.core.data.table;

import java.io.IOException;

/**
 * The crafting recipes of /compound.dat, a table of ItemUtil.readTable with 9 columns a recipe:
 * 0 recipe id (the curse index GameScreen equips), 1 product goods id, 2-4 the goods ids of up to
 * three ingredients, 5 the number of ingredients, 6-8 how many of each ingredient it takes.
 * Crafting takes the ingredients out of the inventory; the product is the curse that is equipped
 * at once, so it is not put in the inventory.
 */
public class CompoundTable extends Grid {
    short[][] recipes;

    public CompoundTable(String path) throws IOException {
        recipes = ItemUtil.readTable(path);
    }

    int size() {
        return recipes.length;
    }

    public int recipeCount() {
        return recipes.length;
    }

    public int field(int recipe, int column) {
        return recipes[recipe][column];
    }

    public int ingredient(int recipe, int i) {
        return recipes[recipe][2 + i];
    }

    public int ingredientCount(int recipe, int i) {
        return recipes[recipe][6 + i];
    }

    /** Whether the inventory holds the ingredients to make the recipe the given number of times. */
    public boolean canCombine(ItemTable items, int recipe, int times) {
        // Only the first column-5 ingredients are checked. times multiplies each need: 2 of an
        // ingredient made 3 times needs 6.
        for (int i = 0; i < recipes[recipe][5]; i++) {
            if (items.countOf(ingredient(recipe, i)) < ingredientCount(recipe, i) * times) {
                return false;
            }
        }
        return true;
    }

    public void combine(ItemTable items, int recipe, int times) {
        // Nothing is checked here; call canCombine first. remove stops at 0, so a short ingredient
        // falls to 0 instead of going negative.
        for (int i = 0; i < recipes[recipe][5]; i++) {
            items.remove(ingredient(recipe, i), ingredientCount(recipe, i) * times);
        }
    }
}
