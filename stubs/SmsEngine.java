import javax.microedition.midlet.MIDlet;

import app.engine.ui.Canvas2;

/**
 * A stand-in for the SMS billing library, which cannot be had. It has the members the game calls
 * and draws its own plain purchase screen, and it answers unpaid: confirm() always refuses and
 * isActivated() is false. Only a test's own call to grantForTest(true) makes confirm() pay.
 * States: 0 closed; 1 (idleState) the offer, set by open, where the game's key 12 moves to
 * confirmState and calls Billing.request and 13 goes back to the offer text; 3 (confirmState),
 * where 12 is confirm() and 13 cancel(); 4 (finishedState) refused, which the game turns back
 * into idleState while the refusal text stays up; 5 (paidState) paid, where the game's key 12
 * applies the reward.
 */
public class SmsEngine {
    public static int defaultMode = 0;
    public static int altMode = 1;
    static boolean grant;
    static final String[] OFFERS = {
        "激活游戏#r开启后面的全部关卡，#r并永久获得双倍经验。",
        "开启新章节#r继续后面的剧情与关卡。",
        "原地复活#r立即恢复全部生命和法力，#r并赠送5瓶药水。",
        "开启随身商店#r随时购买物品，#r并赠送10000金钱。",
        "获得金钱#r立即获得10000金钱（最多100000）。",
        "快速升级#r立即提升20级（最高99级）。",
        "无限怒气#r怒气立即充满，#r此后怒气不再消耗。"
    };

    public int state;
    public final int idleState = 1;
    public final int confirmState = 3;
    public final int finishedState = 4;
    public final int paidState = 5;
    int reward;
    int textColor = 0xffffff;
    boolean refused;

    /** Tests only: whether confirm() pays from now on. */
    public static void grantForTest(boolean paid) {
        grant = paid;
    }

    public void init(MIDlet midlet, String service, String game, String codeFile, String textFile,
            String phone, boolean vibrate, int gameId, int mode, int width, int height) {
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public boolean isActivated() {
        return grant;
    }

    /** The offer text of reward 0..6 ("#r" breaks a line). */
    public String getMessage(int reward) {
        return OFFERS[reward] + "#r是否购买？";
    }

    public void open(int reward, int unused) {
        this.reward = reward;
        refused = false;
        state = idleState;
    }

    /** One offer a screen: nothing to move between. */
    public void selectPrevious() {
    }

    public void selectNext() {
    }

    /** Sends the purchase; no SMS can be sent, so it is refused unless a test granted it. */
    public void confirm() {
        refused = !grant;
        state = grant ? paidState : finishedState;
    }

    public void cancel() {
        state = idleState;
    }

    public void paint(Canvas2 g) {
        String status = "确定：购买#r返回：取消";
        if (state == confirmState) {
            status = "确认发送购买短信？#r确定：发送    返回：取消";
        } else if (state == paidState) {
            status = "购买成功！#r确定：继续";
        } else if (refused) {
            status = "购买失败：短信计费不可用，未扣费。#r返回：回到购买提示";
        }
        g.clearScreen(0, 0, 0);
        g.setColor(textColor);
        String text = OFFERS[reward] + "#r#r" + status + "#r";
        int y = 10;
        for (int start = 0, end; (end = text.indexOf("#r", start)) >= 0; start = end + 2, y += 20) {
            g.drawString(text.substring(start, end), 10, y, 0);
        }
    }
}
