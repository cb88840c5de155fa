/*
 * Draws debug overlays onto a Canvas2: a grid of nonzero per-cell counts, up to four boxes per
 * visible actor on every layer, and labelled scene entries, with unit boxes and health bars as
 * separate per-layer passes. Every field is static and shared, so the toggle flags and sizes
 * affect all callers at once. drawAll runs the count grid first, then actor layers, then labels,
 * so later passes paint over earlier ones. Actor and entry boxes go through BitMasks.toScreenX/Y,
 * while drawSpecialCells and drawCellBoxes subtract the camera position themselves.
 */
package app.battle;

import java.io.IOException;

import app.engine.ui.Canvas2;
import app.util.ConfigReader;

public class BoardRenderer{



    /**
     * Each flag gates one pass; note that drawLayerTwo gates the red getThree* box and
     * drawLayerThree the green getTwo* box in drawLayers.
     */
    static public boolean drawGrid = true;
    static public boolean drawLayerOne = true;
    static public boolean drawLayerTwo = true;
    static public boolean drawLayerThree = true;
    static public boolean drawLayerFour = true;
    static public boolean showOverlay = false;
    static public boolean drawSprites = true;
    /**
     * Colours are 0xRRGGBB ints, so BLUE is just the low byte.
     */
    static int BLUE = 0xff;
    static int RED = 0x00ff0000;
    static int GREEN = 0x0000ff00;
    static int MAGENTA = 0x00ff00ff;
    static int CYAN = 0x0000ffff;
    public static int panelWidth = 120;
    public static int panelHeight = 160;
    public static int originX = 0;

    public static int viewWidth = 120;
    public static int viewHeight = 160;
    public static int cellSize = 16;
    public static int gridSpacing = 16;
    public static int marginX;
    public static int marginY;
    /**
     * Reads five ints in fixed order (panelWidth, panelHeight, originX, marginX, marginY); the
     * file must hold them in that order, and the view sizes keep their defaults.
     */
    static public void loadConfig(String p) throws IOException {


        ConfigReader file = new ConfigReader();
        file.open(p);
        panelWidth = file.readInt();
        panelHeight = file.readInt();
        originX = file.readInt();
        marginX = file.readInt();
        marginY = file.readInt();
        file.close();
        file = null;
    }
    /** Called by SceneLoader after a scene is cleared; the overlay keeps no scene state. */
    static public void redraw(boolean loaded) {
    }
    /**
     * Only the count grid and labels have flags here; drawLayers always runs and checks its own
     * per-box flags.
     */
    static public void drawAll(Canvas2 g){
        if(drawGrid)drawCounters(g);

        drawLayers(g);
        if(drawSprites)
            drawLabels(g);


    }








    /**
     * Draws a health bar above each visible actor whose type is 3 to 6; the 54px frame sits 2px
     * left of the 50 fill slices and 1px above them.
     */
    public static void drawSpecialCells(Canvas2 g,int layer) {
        for(int i = 0;i<GameState.actors.getCount(layer);i++){
            if(GameState.actors.isHidden(layer,i))continue;
            if(GameState.actors.getType(layer,i)==3 || GameState.actors.getType(layer,i)==4 || GameState.actors.getType(layer,i)==5 || GameState.actors.getType(layer,i)==6){
                // bar frame, then one 1px slice per filled unit of the 50px bar
                g.setColor(0x00ffff00);
                g.fillRect(GameState.actors.getX(layer,i)-BitMasks.getCameraX()-26,GameState.actors.getY(layer,i)-BitMasks.getCameraY()-65,54,5);
                g.setColor(RED);
                // Multiplying before dividing keeps integer precision: npcStats[i][1]=30 and
                // npcStats[i][2]=60 give 50*30/60 = 25 slices. Stats are indexed by actor index
                // only, and a zero in npcStats[i][2] throws ArithmeticException.
                for(int x = 0;x<50*GameState.npcStats[i][1]/GameState.npcStats[i][2];x++)g.fillRect(GameState.actors.getX(layer,i)-BitMasks.getCameraX()-24+1*x,GameState.actors.getY(layer,i)-BitMasks.getCameraY()-64,1,3);

            }

        }
    }

    /**
     * For each visible actor draws three outlines in order: sight box in red, attack box in
     * yellow, body box in blue.
     */
    public static void drawCellBoxes(Canvas2 g, int layer) {
        for(int i = 0;i<GameState.actors.getCount(layer);i++){
            if(GameState.actors.isHidden(layer,i))continue;
            g.setColor(RED);
            g.drawRect(UnitBoxes.getSightX(layer,i)-BitMasks.getCameraX(),UnitBoxes.getSightY(layer,i)-BitMasks.getCameraY(),UnitBoxes.getSightWidth(layer,i),UnitBoxes.getSightHeight(layer,i));
            g.setColor(0x00ffff00);
            g.drawRect(UnitBoxes.getAttackX(layer,i)-BitMasks.getCameraX(),UnitBoxes.getAttackY(layer,i)-BitMasks.getCameraY(),UnitBoxes.getAttackWidth(layer,i),UnitBoxes.getAttackHeight(layer,i));
            g.setColor(BLUE);
            g.drawRect(UnitBoxes.getX(layer,i)-BitMasks.getCameraX(),UnitBoxes.getY(layer,i)-BitMasks.getCameraY(),UnitBoxes.getW(layer,i),UnitBoxes.getH(layer,i));
        }
    }



    /**
     * Outlines each scene entry in magenta and writes its two label parts, joined by an
     * underscore, at the box centre.
     */
    static void drawLabels(Canvas2 g){

        int offset = 0;
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        // each sprite entry takes 9 values: x, y, w, h, two label parts, then three unused here
        for(int i = 0;i<GameState.sceneManager.getEntryCount();i++){
            g.setColor(MAGENTA);
            // Entry values are shifted up to world units before conversion, e.g. a shift of 4
            // turns 3 into 48.
            x = GameState.sceneManager.getEntry(offset)<<BitMasks.shiftX;
            y = GameState.sceneManager.getEntry(offset+1)<<BitMasks.shiftY;
            w = GameState.sceneManager.getEntry(offset+2)<<BitMasks.shiftX;
            h = GameState.sceneManager.getEntry(offset+3)<<BitMasks.shiftY;
            drawRect(g,x,y,w,h);
            g.drawString(GameState.sceneManager.getEntry(offset+4)+"_"+GameState.sceneManager.getEntry(offset+5),BitMasks.toScreenX(x+w/2),BitMasks.toScreenY(y+h/2),17);
            offset+=9;
        }
    }
    /**
     * Walks every layer and every non-hidden actor, drawing up to four boxes, each behind its own
     * flag and colour.
     */
    static void drawLayers(Canvas2 g){

        for(int layer = 0;layer<GameState.actors.getLayerCount();layer++){
            for(int i = 0;i<GameState.actors.getCount(layer);i++){
                if(GameState.actors.isHidden(layer,i))continue;

                if(drawLayerOne){g.setColor(BLUE);drawRect(g, GameState.actors.getLeft(layer,i),GameState.actors.getTop(layer,i),GameState.actors.getWidth(layer,i),GameState.actors.getHeight(layer,i));}
                if(drawLayerThree){g.setColor(GREEN);drawRect(g, GameState.actors.getTwoX(layer,i),GameState.actors.getTwoY(layer,i),GameState.actors.getTwoW(layer,i),GameState.actors.getTwoH(layer,i));}
                if(drawLayerTwo){g.setColor(RED);drawRect(g, GameState.actors.getThreeX(layer,i),GameState.actors.getThreeY(layer,i),GameState.actors.getThreeW(layer,i),GameState.actors.getThreeH(layer,i));}
                if(drawLayerFour){g.setColor(MAGENTA);drawRect(g, UnitBase.getX(layer,i),UnitBase.getY(layer,i),UnitBase.getW(layer,i),UnitBase.getH(layer,i));}



            }
        }
    }


    /**
     * Only the corner is converted to screen space; width and height pass through unscaled.
     */
    static void drawRect(Canvas2 g,int x,int y,int w,int h){
        g.drawRect(BitMasks.toScreenX(x),BitMasks.toScreenY(y),w,h);
    }


    /**
     * Starts at the first cell column and row covered by the scroll position in layout[.][3]; with
     * 40 and a cell width of 16, startCol is 2 and offsetX is -8, so the first column is drawn
     * partly off the left edge.
     */
    static void drawCounters(Canvas2 g){
        final int startCol = BitMasks.layout[0][3] / GameState.grid.dims[1];
        final int startRow = BitMasks.layout[1][3] / GameState.grid.dims[2];
        int offsetX = -BitMasks.layout[0][3] % GameState.grid.dims[1];
        int offsetY = -BitMasks.layout[1][3] % GameState.grid.dims[2];
        int x = offsetX;
        int y = offsetY;
        for (int i = startRow; i < GameState.grid.dims[4]; i++) {
            for (int j = startCol; j < GameState.grid.dims[3]; j++) {
                if(GameState.grid.counts[i][j]>0){
                    // A black inner outline under a white outer one keeps cells visible on any
                    // background; the count is drawn twice at the same spot, black last.
                    g.setColor(0, 0, 0);
                    g.drawRect(x+1, y+1, GameState.grid.dims[1]-2, GameState.grid.dims[2]-2);
                    g.setColor(255, 255, 255);
                    g.drawRect(x, y, GameState.grid.dims[1], GameState.grid.dims[2]);
                    g.drawString(""+GameState.grid.counts[i][j],x+GameState.grid.dims[1]/2,y+2,17);
                    g.setColor(0x00,0,0);
                    g.drawString(""+GameState.grid.counts[i][j],x+GameState.grid.dims[1]/2,y+2,17);
                }
                x+=GameState.grid.dims[1];
                // stop the row at the right edge of the view
                if(x>=BitMasks.layout[0][14]){
                    x = offsetX;
                    break;
                }
            }
            // Resets x also when a row ends at the grid's last column without reaching the view
            // edge.
            x = offsetX;
            y+=GameState.grid.dims[2];
            // Stops once the next row would start below the view's bottom edge.
            if(y>=BitMasks.layout[1][14])
                break ;
        }
    }



}
