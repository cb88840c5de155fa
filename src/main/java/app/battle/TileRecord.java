/*
 * Holds one record read value by value from a ConfigReader: fixed byte and short fields, then
 * entryCount EntryData records, each of which reads itself from the same reader. read consumes the
 * values in this fixed sequence, so the stream layout must match it. After reading, the alias
 * fields are copied from the read values, so code using either set of names sees the same data.
 * release hands each entry record its own release call and then drops them.
 */
package app.battle;

import java.io.IOException;
import app.util.ConfigReader;

class TileRecord {
   byte type;
   byte level;
   byte moveRange;
   byte attackRange;
   byte weaponType;
   byte capacity;
   public short offsetX;
   public short offsetY;
   public short hitboxWidth;
   public short hitboxHeight;
   byte aiMinTime;
   byte aiMaxTime;
   short baseX;
   short baseY;
   short speed;
   byte damage;
   byte statA;
   byte statB;
   byte mode;
   /**
    * Null when entryCount was zero or negative; otherwise it holds one record per entry.
    */
   EntryData[] entries;
   byte entryCount;
   // The same values under the names UnitLogic and UnitLogic2 read; set by read.
   byte attackCount, attackMode, restTime, cooldown, moveTimeMin, moveTimeMax, timerMin, timerMax, readyAction, skillAction, chaseAction;
   short boxX, boxY, boxWidth, boxHeight, drawOffsetX, frontOffset;
   EntryData[] attacks;
   public static final byte FLAG_ENTRIES = 16;
   public static final byte KIND_A = 0;
   public static final byte KIND_B = 1;
   public static final byte KIND_C = 2;
   public static final byte KIND_D = 3;
   public static final byte KIND_E = 4;

   /**
    * Clears each slot after releasing its entry, then drops the array, so a second call finds
    * entries null and does nothing. attacks still refers to the same array, whose slots are now
    * null.
    */
   public void release() {
      if(this.entries != null) {
         for(int index = 0; index < this.entries.length; ++index) {
            if(this.entries[index] != null) {
               this.entries[index].release();
               this.entries[index] = null;
            }
         }

         this.entries = null;
      }

   }

   public void read(ConfigReader reader) throws IOException {
      this.type = reader.readByte();
      this.level = reader.readByte();
      this.moveRange = reader.readByte();
      this.attackRange = reader.readByte();
      this.weaponType = reader.readByte();
      this.capacity = reader.readByte();
      this.offsetX = reader.readShort();
      this.offsetY = reader.readShort();
      this.hitboxWidth = reader.readShort();
      this.hitboxHeight = reader.readShort();
      this.aiMinTime = reader.readByte();
      this.aiMaxTime = reader.readByte();
      this.baseX = reader.readShort();
      this.baseY = reader.readShort();
      this.speed = reader.readShort();
      this.damage = reader.readByte();
      this.statA = reader.readByte();
      this.statB = reader.readByte();
      this.mode = reader.readByte();
      this.entryCount = reader.readByte();
      // entryCount is a signed byte, so at most 127 entries are read; a value of zero or below
      // leaves entries null.
      if(this.entryCount > 0) {
         this.entries = new EntryData[this.entryCount];

         for(int index = 0; index < this.entryCount; ++index) {
            this.entries[index] = new EntryData();
            this.entries[index].read(reader);
         }
      }
      // The aliases are filled only after all values and entries are read. attacks is the entries
      // array itself, not a copy, so element changes show through both names.
      attackCount = entryCount; attacks = entries; attackMode = mode; readyAction = weaponType;
      restTime = cooldown = capacity; moveTimeMin = timerMin = aiMinTime; moveTimeMax = timerMax = aiMaxTime;
      // Several aliases share one source: restTime and cooldown both take capacity, skillAction
      // and chaseAction both take level, and drawOffsetX and frontOffset both take speed, so each
      // pair holds equal values after read.
      skillAction = chaseAction = level; drawOffsetX = frontOffset = speed;
      boxX = offsetX; boxY = offsetY; boxWidth = hitboxWidth; boxHeight = hitboxHeight;

   }
}
