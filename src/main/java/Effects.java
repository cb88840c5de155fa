/*
 * Animates two backdrop layers on a Canvas2, slanted rain and drifting stars, each kept in static
 * arrays that its draw method allocates and seeds on its first call. Positions are world
 * coordinates drawn relative to offsetX/offsetY and wrapped into the given width and height every
 * frame. Both layers share timer: drawRain refills it once it falls to 1 or below, while drawStars
 * counts it down and, when it runs out, picks a new common drift direction.
 */
import java.util.Random;

import app.engine.ui.Canvas2;

public class Effects {
    public static Random random = new Random();
    public static boolean rainInit,
           rainOn = true,
           starsOn = true, starsInit, starsMove = true;
    public static int[] xs;
    public static int[] ys;
    public static int[] speeds;
    public static byte[] kinds;
    public static int dropCount = 100;
    public static int rainCount = 40;
    public static int baseSpeed = 4;
    public static short offsetX;
    public static short offsetY;
    public static int starCount = 90;
    public static int drawnStarCount = 30;
    public static int[] starX;
    public static int[] starY;
    public static int[] starDx;
    public static byte[] starSize;
    public static int starDy;
    public static int starDirection;
    public static int speedStep = 4;
    public static int drawMode = 1;
    public static int timer;
    public static int phase = 20;

    /**
     * Any step of 1 or more removes the stars' extra rightward push; lower steps restore 4 pixels
     * per frame.
     */
    static void setSpeedStep(int step) {
        speedStep = step >= 1 ? 0 : 4;
    }

    public static void drawRain(Canvas2 g, int width, int height) {
        if (!rainInit) {
            xs = new int[dropCount];
            ys = new int[dropCount];
            speeds = new int[dropCount];
            kinds = new byte[dropCount];
            for (int i = 0; i < dropCount; i++) {
                xs[i] = i * 8;
                // Java's remainder keeps the dividend's sign, so nextInt() % 100 is in -99..99 and
                // drops start within about one height either side of offsetY.
                ys[i] = (random.nextInt() % 100 * height) / 100 + offsetY;
                speeds[i] = Math.abs(baseSpeed + random.nextInt() % 5);
                // Kinds span -5..5, so only one value in eleven gives kind 0, the short slow drop.
                kinds[i] = (byte) (random.nextInt() % 6);
            }
            rainInit = true;
        }
        g.setColor(0xa7, 0xa7, 0xa7);
        if (rainOn && timer <= 1) {
            timer = phase + random.nextInt() % 80;
            int wind = Math.abs(random.nextInt() % 5);
        }
        // Only the first rainCount drops are used, so rainCount must not exceed dropCount.
        for (int i = 0; i < rainCount; i++) {
            if (rainOn) {
                if (kinds[i] == 0) {
                    ys[i] += 5;
                    xs[i] -= 3;
                } else {
                    ys[i] += 7;
                    xs[i] -= 5;
                }
                // Wrap positions back into the visible area.
                ys[i] = (ys[i] - offsetY + height) % height + offsetY;
                xs[i] = (xs[i] - offsetX + width) % width + offsetX;
                // Variation spans -9..9: only 9 raises the speed and -9..1 lower it; a speed over
                // 5 falls back to 4.
                int variation = random.nextInt() % 10;
                if (variation > 8) {
                    speeds[i]++;
                }
                if (variation < 2) {
                    speeds[i]--;
                }
                if (speeds[i] < 0) {
                    speeds[i] = 0;
                }
                if (speeds[i] > 5) {
                    speeds[i] = 4;
                }
            }
            // Kind 0 draws a one-pixel tick and the rest a 7-by-13 streak, each slanting the way
            // it moved.
            if (kinds[i] == 0) {
                g.drawLine(xs[i] - offsetX, ys[i] - offsetY, xs[i] - offsetX - 1, ys[i] - offsetY + 1);
            } else {
                g.drawLine(xs[i] - offsetX, ys[i] - offsetY, xs[i] - offsetX - 7, ys[i] - offsetY + 13);
            }
        }
    }

    public static void drawStars(Canvas2 g, int width, int height) {
        if (!starsOn) {
            return;
        }
        if (!starsInit) {
            starX = new int[starCount];
            starY = new int[starCount];
            starDx = new int[starCount];
            starSize = new byte[starCount];
            starDy = 2;
            for (int i = 0; i < starCount; i++) {
                starX[i] = (random.nextInt() % 100 * width) / 100 + offsetX;
                starY[i] = (random.nextInt() % 100 * height) / 100 + offsetY;
                starDx[i] = random.nextInt() % 2;
                starSize[i] = (byte) (random.nextInt() % 2);
            }
            starsInit = true;
        }
        g.setColor(0xf1ffc6);
        if (starsMove) {
            if (timer > 1) {
                timer--;
            } else {
                // With phase 20 the new timer is 13..27 frames, and the empty loop rerolls until
                // the direction is -1 or 1.
                timer = phase + random.nextInt() % 8;
                starDirection = random.nextInt() % 2;
                for (; starDirection == 0; starDirection = random.nextInt() % 2) {
                }
            }
        }
        // Only the first drawnStarCount of starCount stars are updated and drawn.
        for (int i = 0; i < drawnStarCount; i++) {
            if (starsMove) {
                // A star moves starDx + speedStep right and starDy (2) down per frame; starDx -1
                // with speedStep 4 gives 3 pixels.
                starX[i] += starDx[i] + speedStep;
                starY[i] += starDy;
                starX[i] = (starX[i] - offsetX + width) % width + offsetX;
                starY[i] = (starY[i] - offsetY + height) % height + offsetY;
                // When the timer has run out, rolls of -9..-7, three of nineteen, give a star its
                // own nonzero drift; the rest follow starDirection.
                if (timer <= 1) {
                    if (random.nextInt() % 10 < -6) {
                        starDx[i] = random.nextInt() % 2;
                        for (; starDx[i] == 0; starDx[i] = random.nextInt() % 2) {
                        }
                    } else {
                        starDx[i] = starDirection;
                    }
                }
            }
            // Mode 1 or more draws every star as a dot or a small box; below 1 only size-0 stars
            // appear, as crosses.
            if (drawMode >= 1) {
                if (starSize[i] != 0) {
                    g.drawLine(starX[i] - offsetX, starY[i] - offsetY, starX[i] - offsetX, starY[i] - offsetY);
                } else {
                    g.drawRect(starX[i] - offsetX, starY[i] - offsetY, 1, 1);
                }
            } else if (starSize[i] == 0) {
                drawStar(g, starX[i] - offsetX, starY[i] - offsetY);
            }
        }
    }

    /**
     * Paints a 3-by-3 X with a darker centre pixel and leaves the colour set to that darker shade.
     */
    private static void drawStar(Canvas2 g, int x, int y) {
        g.setColor(0xff247b);
        g.drawLine(x - 1, y - 1, x + 1, y + 1);
        g.drawLine(x - 1, y + 1, x + 1, y - 1);
        g.setColor(0xac0045);
        g.drawLine(x, y, x, y);
    }
}
