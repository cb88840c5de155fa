/*
 * Reads a packed resource of settings and text, then configures an SmsEngine and builds an about
 * text from it. startGame sets the message palette and mode, then, unless loadState is 0, calls
 * loadData, which fills the static header and fields arrays that startGame reads by index.
 * drawDialog shows an engine message page by page.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.battle.GameState;
import app.engine.ui.Canvas2;
import app.engine.ui.MessageBox;

public class GameLoader {
    static SmsEngine engine;
    static MessageBox messageBox = new MessageBox();
    static String serviceCode = "018";
    static String gameCode = "N73";
    static String gamePrefix = "xxg";
    static String dataPath = "/sms.dat";
    static String gameTitle = "残月舞救赎";
    /**
     * Starts at 2, so startGame loads data and takes gameUrl from an application property rather
     * than field 0.
     */
    static byte loadState = 2;
    static final byte STATE_IDLE = 0;
    static final byte STATE_LOADED = 1;
    static final byte STATE_FAILED = 2;
    static boolean soundOn;
    static boolean vibrate = false;
    static String servicePhone = "";
    static String[] fields;
    static String gameUrl;
    static String aboutText = "";
    static int gameId = 0;
    static int pointsA = 0;
    static int pointsB = 0;
    static int pointsC = 0;
    /**
     * Same choice as updateMode, made at class load; updateMode repeats it so later changes to
     * altBilling apply.
     */
    static int gameMode = GameController.altBilling ? SmsEngine.altMode : SmsEngine.defaultMode;
    static byte[] header;
    /** The game screen scene to return to after the payment screen. */
    static byte returnScene;
    static byte flags = 0;
    static Image splashImage;
    static Image logoImage;
    static int screenWidth = 320;
    static int screenHeight = 240;

    public static void updateMode() {
        gameMode = GameController.altBilling ? SmsEngine.altMode : SmsEngine.defaultMode;
        System.out.println("SEGame.SE_KEY_PRO==" + GameState.weatherName + "      " + 12);
    }

    static void startGame(MIDlet midlet, Display display, Displayable next) {
        int[] colors = {
            16777215, 16777215, 16776960, 65280, 255
        };
        MessageBox.setPalette(GameCanvas.font, colors);
        updateMode();

        if (loadState == 2) {
        }
        if (loadState != 0) {
            splashImage = loadData(dataPath);
            // A zero byte turns the option on: header[0] is sound, header[1] vibration.
            if (header[0] == 0) {
                soundOn = true;
            } else {
                soundOn = false;
            }
            if (header[1] == 0) {
                vibrate = true;
            } else {
                vibrate = false;
            }
            if (loadState != 2) {
                gameUrl = fields[0];
            } else {
                gameUrl = midlet.getAppProperty("QQGameUrl");
            }

            // Fields read: 0 URL, 2 publisher, 3 service phone, 4 id, 5 to 7 point values, 8
            // contact email; parseInt throws if 4 to 7 are not decimal integers.
            servicePhone = fields[3];
            gameId = Integer.parseInt(fields[4]);
            engine = new SmsEngine();
            System.out.println("dddddddddddddddddddddd");
            engine.init(midlet, serviceCode, gameCode, gamePrefix + ".smc2", gamePrefix + ".smt2",
                     servicePhone, vibrate, gameId, gameMode, screenWidth, screenHeight);
            engine.setTextColor(0xffffff);
            if (engine.isActivated()) {
            }
            aboutText = "游戏名称：#r" + gameTitle + "#r代理发行：#r" + fields[2] + "#r内容提供："
                        + "#r示例游戏工作室#r客服电话：" + fields[3] + "#r客服邮箱：" + fields[8];
            pointsA = Integer.parseInt(fields[5]);
            pointsB = Integer.parseInt(fields[6]);
            pointsC = Integer.parseInt(fields[7]);
        }
    }

    // Layout: two flag bytes, nine length-prefixed UTF-8 fields, then a length-prefixed image.
    static Image loadData(String path) {
        // Any exception, such as a missing resource, is caught and logged; the image then stays
        // null, unread fields stay null and unread header bytes stay zero.
        Image image = null;
        int count = 9;
        fields = new String[count];
        header = new byte[2];
        try {
            Object obj = new Object();
            InputStream stream = obj.getClass().getResourceAsStream(path);
            byte[] buf = new byte[1];
            stream.read(buf);
            header[0] = buf[0];
            stream.read(buf);
            header[1] = buf[0];
            for (int i = 0; i < count; i++) {
                byte[] lenBuf = new byte[2];
                stream.read(lenBuf);
                // readShort is signed, so a length above 0x7FFF gives a negative size, whose
                // exception ends loading through the catch.
                byte[] data = new byte[readShort(lenBuf)];
                stream.read(data);
                fields[i] = readString(data);
                System.out.println("data=" + fields[i]);
            }

            byte[] imgLenBuf = new byte[2];
            stream.read(imgLenBuf);
            short imgLen = readShort(imgLenBuf);
            // A zero image length yields a null image.
            if (imgLen != 0) {
                byte[] imgData = new byte[imgLen];
                stream.read(imgData);
                image = Image.createImage(imgData, 0, imgData.length);
            }

            stream.close();
            stream = null;
            obj = null;
            // Clearing references before System.gc lets the load buffers be reclaimed.
            System.gc();
        } catch (Exception e) {
            System.out.println("LoadData:" + e.toString());
            e.printStackTrace();
        }
        return image;
    }

    static void onExit() {
    }

    // Little-endian 16-bit value.
    public static short readShort(byte[] b) {
        // Bytes {0x10, 0x02} give 0x0210 = 528; {0x00, 0x80} gives -32768 because the result is a
        // signed short.
        return (short) ((b[0] & 0xff) | (b[1] & 0xff) << 8);
    }

    public static String readString(byte[] data) {
        String result = "";
        try {
            // trim drops leading and trailing spaces and control characters; a decoding failure
            // returns the empty string.
            result = (new String(data, "UTF-8")).trim();
        } catch (Exception e) {
            System.out.println("getString:" + e.toString());
        }
        return result;
    }

    static void drawDialog(Canvas2 g, int index, boolean isError) {
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(0xffffff);
        MessageBox box = messageBox;
        // When the box is empty this frame only loads the message, wrapped to the screen minus 30
        // pixels, and drawing starts next frame.
        if (box.isEmpty()) {
            messageBox.setText(engine.getMessage(index), GameState.screenWidth - 30, GameState.screenHeight - 30, false, 0);
        } else {
            messageBox.draw(g, 10, 10);
            // The counter, e.g. "2 / 3", appears only for messages over one page.
            if (messageBox.pageCount() > 1) {
                g.drawString(messageBox.currentPage() + " / " + messageBox.pageCount(), GameState.centerX, GameState.screenHeight, 33);
            }
        }
        // isError swaps the sides of the confirm and back labels.
        if (isError) {
            g.drawString("确定", 0, GameState.screenHeight, 36);
            g.drawString("返回", GameState.screenWidth, GameState.screenHeight, 40);
        } else {
            g.drawString("返回", 0, GameState.screenHeight, 36);
            g.drawString("确定", GameState.screenWidth, GameState.screenHeight, 40);
        }
    }
}
