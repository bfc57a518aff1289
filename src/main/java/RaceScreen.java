/*
 * Drives one race: it loads the race assets over several calls, advances a small state machine
 * each tick, and paints the background, the race scene and the HUD. loadStep hands the loaded
 * sprites to RaceScene, and update and paint then both read racer stats from it. The fields state
 * and stateTimer are shared by update, paint and getHudValue. State 0 waits for a key, state 1
 * runs a 56-tick countdown and state 2 is the race with its clock. States 3 and 4 keep the scene
 * running with the powerup bar hidden. The flash timers compare each HUD value with its last-seen
 * copy and blink the value after a change.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceScreen {

    public Game game;
    private int screenWidth, screenHeight;
    public RaceScene scene;
    private int racerCount, selectedIndex;
    private int[] racerKarts;
    private int laps;
    private Sprite powerupSprite;
    private Image backgroundImage, energyBar, powerupBorder;
    /**
     * One row per racer with four slots: slot 0 may be shared between racers, while slots 1 to 3
     * are loaded for each racer.
     */
    private Sprite[][] carSprites;
    private Image pictureIcon;
    private Image digitsImage;
    /**
     * The digits image is a vertical strip of 11 equal glyph cells. A glyph is drawn by clipping
     * to one cell and shifting the image up by index times digitHeight.
     */
    private int digitWidth, digitHeight;
    private boolean active;
    /**
     * The race clock: it counts down in game mode 9 and counts up otherwise, by 5 centiseconds per
     * racing tick.
     */
    public int minutes, seconds, centiseconds;
    private int lastScore, scoreFlashTimer;
    private int lastHealth, healthFlashTimer;
    private boolean healthRising;
    private int lastLap, lapFlashTimer;
    private int powerupBarTimer;
    private boolean finished;
    /**
     * 0 means the powerup border is fully shown and 8 means it is fully hidden; it moves one step
     * per racing tick.
     */
    private int barOffset;
    private int theme;
    private int gameMode;
    protected int state, stateTimer;
    private Sprite countdownSprite;
    /**
     * Counts down once per racing tick in update; while it is positive, paint draws countdown
     * frame 6.
     */
    protected int flashTimer;
    private int loadStep;
    private Image atgImage;
    private Sprite[] explosionSprites;
    private Sprite itemsSprite;
    private Image starsImage, positionImage;
    private Sprite missileSprite, brockSprite, spikeSprite;

    public RaceScreen(Game game) {
        this.game = game;
        scene = new RaceScene(this.game);
        countdownSprite = new Sprite(this.game);
        loadStep = 0;
    }

    // Loads the race in seven calls; returns true once the last step is done.
    public boolean loadStep(boolean aRestart, int aTrackId, boolean aMirrored, int aAiSpeed, int aDamage, int aItems, int aLaps, int aSelectedIndex, int[] aRacerKarts, int aTheme, int aGameMode, int aScreenWidth, int aScreenHeight) {
        // Step 0 records the race parameters. If EXP_1 cannot be loaded, both explosion slots
        // point to one EXP_2 sprite.
        if (loadStep == 0) {
            state = 0;
            gameMode = aGameMode;
            stateTimer = 0;
            flashTimer = 0;
            screenWidth = aScreenWidth;
            screenHeight = aScreenHeight;
            selectedIndex = aSelectedIndex;
            racerKarts = aRacerKarts;
            theme = aTheme;
            racerCount = racerKarts.length;
            laps = aLaps;
            // On a restart every image load is skipped and the objects from the previous load are
            // reused. This assumes no unload happened in between, because unload nulls them and
            // step 6 reads digitsImage.
            if (!aRestart) {
                explosionSprites = new Sprite[2];
                Image explosion1 = game.loadImage("EXP_1");
                Image explosion2 = game.loadImage("EXP_2");
                if (explosion1 == null) {
                    explosionSprites[1] = new Sprite(game);
                    explosionSprites[1].load("EXP_2", explosion2);
                    explosionSprites[0] = explosionSprites[1];
                } else {
                    explosionSprites[0] = new Sprite(game);
                    explosionSprites[1] = new Sprite(game);
                    explosionSprites[0].load("EXP_1", explosion1);
                    explosionSprites[1].load("EXP_2", explosion2);
                }
            }
        }
        if (loadStep == 1) {
            if (!aRestart) {
                // Slot 0 is loaded only for kart ids below 8. The next loop points ids of 8 and
                // above at the slot-0 sprite of a racer whose id equals id % 8; if no such racer
                // exists, the slot stays unset.
                carSprites = new Sprite[racerCount][4];
                for (int i = 0; i < racerCount; i++) {
                    int f = racerKarts[i];
                    if (f < 8) {
                        carSprites[i][0] = new Sprite(game);
                        carSprites[i][0].load("P" + (f + 1) + "_1", game.loadImage("P" + (f + 1) + "_1"));
                    }
                }
                for (int i = 0; i < racerCount; i++) {
                    int f = racerKarts[i];
                    if (f >= 8) {
                        f = (f % 8);
                        for (int ii = 0; ii < racerCount; ii++) {
                            if (racerKarts[ii] == f) {
                                carSprites[i][0] = carSprites[ii][0];
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (loadStep == 2) {
            if (!aRestart) {
                for (int i = 0; i < racerCount; i++) {
                    // Slots 1 to 3 use id % 8, so kart 10 loads files P3_2, P3_3 and P3_4.
                    int f = racerKarts[i] % 8;
                    for (int ii = 2; ii <= 4; ii++) {
                        carSprites[i][ii - 1] = new Sprite(game);
                        carSprites[i][ii - 1].load("P" + (f + 1) + "_" + (ii), game.loadImage("P" + (f + 1) + "_" + (ii)));
                    }
                }
            }
        }
        if (loadStep == 3) {
            if (!aRestart) {
                // The icon name uses the player's kart plus one, so kart 4 gives PI05.
                pictureIcon = game.loadImage("PI0" + Integer.toString(racerKarts[selectedIndex] + 1));
                atgImage = game.loadOptionalImage("ATG");
            }
        }
        if (loadStep == 4) {
            if (!aRestart) {
                itemsSprite = new Sprite(game);
                itemsSprite.load("ITEMS", game.loadImage("ITEMS"));
                spikeSprite = new Sprite(game);
                spikeSprite.load("SPIKE", game.loadImage("SPIKE"));
                brockSprite = new Sprite(game);
                brockSprite.load("BROCK", game.loadImage("BROCK"));
                starsImage = game.loadImage("STARS");
                positionImage = game.loadImage("PPOS");
                missileSprite = new Sprite(game);
                missileSprite.load("HMISSLE", game.loadImage("HMISSLE"));
            }
        }
        if (loadStep == 5) {
            // This step runs on every call, restarts included, so the scene is always reset with
            // the current track and rules.
            scene.startRace(aRestart, aGameMode, theme, aTrackId, aMirrored, screenWidth, screenHeight, aAiSpeed, aDamage, aItems, selectedIndex, racerKarts, laps, itemsSprite, carSprites, starsImage, spikeSprite, explosionSprites, brockSprite, missileSprite, positionImage, atgImage);
        }
        if (loadStep == 6) {
            if (!aRestart) {
                energyBar = game.loadImage("EBAR");
                backgroundImage = game.loadImage("B" + Integer.toString(theme + 1));
                powerupBorder = game.loadImage("PUPBORDER");
                powerupSprite = new Sprite(game);
                powerupSprite.load("POWERUPS", game.loadImage("POWERUPS"));
                digitsImage = game.loadImage("FIB");
            }
            digitWidth = digitsImage.getWidth();
            // For example, a 220-pixel-tall strip gives 20-pixel glyphs.
            digitHeight = digitsImage.getHeight() / 11;
            minutes = 0;
            seconds = 0;
            centiseconds = 0;
            // Mode 9 starts the clock from a limit that depends on the track layout, for example
            // 3:10:00 for layout 3; unknown layouts get the same limit as layout 0.
            if (aGameMode == 9) {
                switch(scene.trackLayout){
                    case 0:
                        minutes = 2;
                        seconds = 40;
                        break;
                    case 1:
                        minutes = 2;
                        seconds = 25;
                        break;
                    case 2:
                        minutes = 2;
                        seconds = 45;
                        break;
                    case 3:
                        minutes = 3;
                        seconds = 10;
                        break;
                    default:
                        minutes = 2;
                        seconds = 40;
                }
            }
            active = true;
            powerupBarTimer = 0;
            finished = false;
            barOffset = 8;
            lastScore = 0;
            scoreFlashTimer = 0;
            // The value 100 matches a full bar, so a full-health start does not trigger a flash.
            lastHealth = 100;
            healthFlashTimer = 0;
            lastLap = 1;
            lapFlashTimer = 0;
            if (!aRestart) {
                countdownSprite.load("321GO", null);
            }
        }
        // The counter advances after each step. The call that runs step 6 resets it to 0 and
        // returns true, so the next race starts again at step 0.
        loadStep++;
        if (loadStep >= 7) {
            loadStep = 0;
            return true;
        }
        return false;
    }

    public void unload() {
        // After this a restart load finds no assets; only a full load rebuilds them.
        scene.release();
        countdownSprite.release();
        atgImage = null;
        energyBar = null;
        powerupBorder = null;
        backgroundImage = null;
        powerupSprite = null;
        carSprites = null;
        itemsSprite = null;
        explosionSprites = null;
        missileSprite = null;
        spikeSprite = null;
        brockSprite = null;
        pictureIcon = null;
        digitsImage = null;
        starsImage = null;
        positionImage = null;
        racerKarts = null;
    }

    public int getHudValue(int stat, int id) {
        // Stat 21 turns the state into a phase value. State 4 reports 2 for its first 56 ticks and
        // then 4, state 3 reports 2 for 14 ticks and then 3, and any other state reports itself.
        // All other stats come from the scene.
        if (stat == 21) {
            if (state == 4) {
                if (stateTimer > 56) {
                    return 4;
                } else {
                    return 2;
                }
            } else if (state == 3) {
                if (stateTimer > 14) {
                    return 3;
                } else {
                    return 2;
                }
            } else {
                return state;
            }
        } else {
            return scene.getRacerStat(stat, id);
        }
    }

    public void update() {
        // The timer is incremented before the checks, so a transition that sets it to 0 is seen as
        // 1 on the next tick.
        stateTimer++;
        if (state == 0) {
            if (game.keyStart || game.keyFire) {
                // Clearing input stops the same press from acting again once the countdown begins.
                game.clearInput();
                state = 1;
                stateTimer = 0;
                scene.setCameraPosition(scene.playerTrackPos);
            }
        } else if (state == 1) {
            // The 56 ticks are four bands of 14, matching the four countdown frames that paint
            // picks in state 1.
            if (stateTimer >= 56) {
                state = 2;
                stateTimer = 0;
            }
        } else if (state == 2) {
            if (gameMode == 9) {
                // When counting down, the centiseconds wrap to 99, not 95. From 2:40:00 the first
                // tick gives 2:39:99, then 94, 89 and so on down to 4 before the next wrap. When
                // minutes would drop below 0, the clock is held at 0:00:00 and the state moves to
                // 3.
                centiseconds -= 5;
                if (centiseconds < 0) {
                    centiseconds = 99;
                    seconds -= 1;
                    if (seconds < 0) {
                        seconds = 59;
                        minutes -= 1;
                        if (minutes < 0) {
                            minutes = 0;
                            centiseconds = 0;
                            seconds = 0;
                            state = 3;
                            stateTimer = 0;
                        }
                    }
                }
            } else {
                // When counting up, 95 + 5 reaches 100, which resets the centiseconds and adds a
                // second. Twenty ticks make one displayed second.
                centiseconds += 5;
                if (centiseconds >= 100) {
                    centiseconds = 0;
                    seconds += 1;
                    if (seconds >= 60) {
                        seconds = 0;
                        minutes += 1;
                    }
                }
            }
            if (flashTimer > 0) {
                flashTimer--;
            }
            if (scoreFlashTimer > 0) {
                scoreFlashTimer--;
            }
            if (healthFlashTimer > 0) {
                healthFlashTimer--;
            }
            if (lapFlashTimer > 0) {
                lapFlashTimer--;
            }
            // Stat 7 of the racer named by stat 0 is the held powerup, and -1 means none. While
            // one is held the timer stays at 16; after it is gone the bar stays 16 more ticks and
            // then slides out over 8 ticks.
            if (scene.getRacerStat(7, scene.getRacerStat(0, 0)) == -1) {
                powerupBarTimer--;
                if (powerupBarTimer < 0) {
                    powerupBarTimer = 0;
                }
            } else {
                powerupBarTimer = 16;
            }
            if (powerupBarTimer == 0) {
                barOffset++;
                if (barOffset > 8) {
                    barOffset = 8;
                }
            } else {
                barOffset--;
                if (barOffset < 0) {
                    barOffset = 0;
                }
            }
            scene.update();
        } else if (state == 3) {
            barOffset = 8;
            scene.update();
        } else if (state == 4) {
            barOffset = 8;
            scene.update();
        }
    }

    public void paint(Graphics g) {
        int h;
        int aStat;
        int aX;
        int aY;
        String aText;
        int w;
        int i;
        int s;
        int spriteText;
        int barWidth;
        int barHeight;
        int energy;
        int energyWidth;
        int score;
        int offset;
        int powerup;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (backgroundImage == null) {
            if (theme == 0) {
                g.setColor(7776979);
            }
            if (theme == 1) {
                g.setColor(490487);
            }
            if (theme == 2) {
                g.setColor(4342097);
            }
            if (theme == 3) {
                g.setColor(31735);
            }
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            // The background scrolls at twice the camera's x. The loop moves the start to 0 or
            // below so the first tile covers the left edge: with a width of 100 and cameraX 30, h
            // goes from 60 to -40, and tiles are drawn at -40, 60 and so on.
            h = (scene.cameraX * 2) % backgroundImage.getWidth();
            while (h > 0) {
                h -= backgroundImage.getWidth();
            }
            aStat = -scene.cameraY;
            while (h < screenWidth) {
                g.drawImage(backgroundImage, h, aStat, Graphics.LEFT | Graphics.TOP);
                h += backgroundImage.getWidth();
            }
            if (aStat > 0) {
                if (theme == 0) {
                    g.setColor(7776979);
                }
                if (theme == 1) {
                    g.setColor(490487);
                }
                if (theme == 2) {
                    g.setColor(4342097);
                }
                if (theme == 3) {
                    g.setColor(31735);
                }
                g.fillRect(0, 0, screenWidth, aStat);
            }
            aX = aStat + backgroundImage.getHeight();
            aY = aX;
            if (aY < screenHeight) {
                g.setColor(2894892);
                if (theme == 0) {
                    g.setColor(2894891);
                }
                if (theme == 1) {
                    g.setColor(16777215);
                }
                if (theme == 2) {
                    g.setColor(328965);
                }
                if (theme == 3) {
                    g.setColor(14648);
                }
                g.fillRect(0, aX, screenWidth, screenHeight - aY);
            }
        }
        scene.draw(g);
        aX = 4;
        int offsetX = -7, offsetY = 9;
        aStat = scene.getRacerStat(0, 0);
        // The lap box is right-aligned: 4 pixels from the edge, minus two glyph cells and the
        // width of the lap-total text, then moved 7 pixels right.
        aY = screenWidth - aX - (digitWidth << 1);
        aText = Integer.toString(laps);
        w = game.measureText(aText, 0, true);
        aY -= w;
        aY += 7;
        g.setClip(aY, aX, digitWidth << 1, digitHeight);
        i = scene.getRacerStat(1, aStat);
        if (i != lastLap) {
            lapFlashTimer = 23;
            lastLap = i;
        }
        // After a change the value blinks for 23 ticks, visible while (timer & 7) < 3. The timer
        // only drops in racing ticks, so outside the race a blink stays frozen.
        if (lapFlashTimer == 0 || (lapFlashTimer & 7) < 3) {
            g.drawImage(digitsImage, aY, aX - i * digitHeight, Graphics.LEFT | Graphics.TOP);
        }
        // Glyph 10 of the strip is drawn in the second cell after the current number, and the text
        // follows it.
        g.drawImage(digitsImage, aY + digitWidth, aX - 10 * digitHeight, Graphics.LEFT | Graphics.TOP);
        game.drawText(g, aText, aY + (digitWidth << 1) + offsetX, aX + offsetY, 0, 0, 0, 0);
        // The left box uses the same two-cell layout for stat 2, followed by stat 20 as text.
        s = scene.getRacerStat(2, aStat);
        g.setClip(aX, aX, digitWidth << 1, digitHeight);
        g.drawImage(digitsImage, aX, aX - s * digitHeight, Graphics.LEFT | Graphics.TOP);
        g.drawImage(digitsImage, aX + digitWidth, aX - 10 * digitHeight, Graphics.LEFT | Graphics.TOP);
        spriteText = scene.getRacerStat(20, aStat);
        aText = Integer.toString(spriteText);
        game.drawText(g, aText, aX + (digitWidth << 1) + offsetX, aX + offsetY, 0, 0, 0, 0);
        aX += 4;
        // The speed and time column is as wide as the wider of a sample clock and a sample speed
        // string, and both lines are right-aligned to it.
        aY = game.measureText("9:99:99", 0, true);
        i = game.measureText("299 KM/H", 0, true) + 1;
        if (aY < i) {
            aY = i;
        }
        i = aX + offsetY;
        offset = 0;
        if (powerupBorder != null) {
            // The offset tracks barOffset: a 40-pixel border at barOffset 4 sits at -20. The text
            // baseline is pushed below the border's lower edge while the border is visible.
            offset = -(barOffset * powerupBorder.getHeight()) / 8;
            if (i < offset + powerupBorder.getHeight() - 5) {
                i += (offset + powerupBorder.getHeight()) - i - 5;
            }
        } else {
            offset = 2;
        }
        i += game.fontHeight << 1;
        s = scene.getRacerStat(3, aStat);
        aText = Integer.toString(s) + " KM/H";
        spriteText = 0;
        if (scene.getRacerStat(12, aStat) == 1) {
            // While stat 12 equals 1, the speed text uses style 4 for 4 of every 8 ticks.
            if ((stateTimer & 7) < 4) {
                spriteText = 4;
            }
        }
        game.drawText(g, aText, aY - game.measureText(aText, 0, true), i - game.fontHeight, 0, spriteText, 0, 0);
        aText = Integer.toString(minutes) + ":";
        // Seconds and centiseconds are zero-padded, so 2 min 5 s 7 cs shows as 2:05:07.
        if (seconds <= 9) {
            aText += "0";
        }
        aText += Integer.toString(seconds) + ":";
        if (centiseconds <= 9) {
            aText += "0";
        }
        aText += Integer.toString(centiseconds);
        h = scene.getRacerStat(5, aStat);
        // A nonzero stat 5 makes the clock blink, showing it while (h & 7) < 4.
        if (h == 0 || (h & 7) < 4) {
            game.drawText(g, aText, aY - game.measureText(aText, 0, true), i + 1, 0, 0, 0, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        h = 0;
        if (energyBar != null) {
            h = screenHeight - energyBar.getHeight();
            g.drawImage(energyBar, 0, h, Graphics.LEFT | Graphics.TOP);
        } else {
            // With no bar image, the bar is placed two icon heights above the bottom and outlined
            // in black below. This path needs pictureIcon.
            h = screenHeight - 2 * pictureIcon.getHeight();
        }
        g.drawImage(pictureIcon, 2, screenHeight - pictureIcon.getHeight() - 5, Graphics.LEFT | Graphics.TOP);
        aY = 34;
        aX = h + 32;
        barWidth = 58;
        barHeight = 4;
        if (energyBar == null) {
            g.setColor(0);
            g.fillRect(aY - 1, aX - 1, barWidth + 2, barHeight + 2);
        }
        energy = scene.getRacerStat(6, aStat);
        // The width is the energy percentage of 58 pixels: energy 37 gives 21. Energy 1 would give
        // 0, so any positive energy is kept at least 1 pixel wide.
        energyWidth = (energy * barWidth) / 100;
        g.setColor(0xFFFF00);
        // A change sets a 20-tick flash, green for a rise and red for a drop, shown while (timer &
        // 7) < 3.
        if (energy != lastHealth) {
            healthFlashTimer = 20;
            if ((energy - lastHealth) < 0) {
                healthRising = false;
            } else {
                healthRising = true;
            }
            lastHealth = energy;
        }
        if (healthFlashTimer > 0) {
            if ((healthFlashTimer & 7) < 3) {
                if (healthRising) {
                    g.setColor(0xFF00);
                } else {
                    g.setColor(0xFF0000);
                }
            }
        }
        if (energy > 0 && energyWidth < 1) {
            energyWidth = 1;
        }
        g.fillRect(aY, aX, energyWidth, barHeight);
        aY += 8;
        aX -= 19;
        // In game modes 15, 3 and 11 the score field shows stat 8 instead of stat 4.
        if (gameMode == 15 || gameMode == 3 || gameMode == 11) {
            score = scene.getRacerStat(8, aStat);
        } else {
            score = scene.getRacerStat(4, aStat);
        }
        if (score != lastScore) {
            scoreFlashTimer = 23;
            lastScore = score;
        }
        if (scoreFlashTimer == 0 || (scoreFlashTimer & 7) < 3) {
            aText = Integer.toString(score);
            game.drawText(g, aText, aY, aX, 0, 0, 0, 0);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The border is drawn unless it is fully hidden, centred and at the sliding offset.
        if (powerupBorder != null && barOffset != 8) {
            g.drawImage(powerupBorder, (screenWidth - powerupBorder.getWidth()) >> 1, offset, Graphics.LEFT | Graphics.TOP);
        }
        powerup = scene.getRacerStat(7, aStat);
        if (powerup != -1) {
            s = powerupSprite.getWidth(0);
            h = powerupSprite.getHeight(0);
            aX = (screenWidth - s) >> 1;
            aY = 0;
            if (powerupBorder != null) {
                // The powerup frame is centred in the border, or placed at the top when there is
                // no border, and it follows the same slide offset.
                aY = (powerupBorder.getHeight() - h) >> 1;
            }
            aY += offset;
            g.setClip(aX, aY, s, h);
            powerupSprite.drawFrame(g, aX, aY, powerup);
        }
        if (state == 2) {
            if (scene.raceMode == 8) {
                h = 14;
                s = 5;
                // In race mode 8, scene.hitFlashTimer picks frame 0, 1 or 2 by 14-tick bands from
                // 42 down to 14, and below 14 it stays frame 5. The value passed to setFrame rises
                // within each band: a timer of 30 gives frame 1 and (30 % 14) * 400 / 14 = 57.
                if (scene.hitFlashTimer < h * 4) {
                    if (scene.hitFlashTimer >= h * 3) {
                        s = 0;
                    } else if (scene.hitFlashTimer >= h * 2) {
                        s = 1;
                    } else if (scene.hitFlashTimer >= h * 1) {
                        s = 2;
                    }
                    if (s >= 0) {
                        h = (scene.hitFlashTimer % h) * 400 / h;
                        g.setClip(0, 0, screenWidth, screenHeight);
                        countdownSprite.setFrame(s, h);
                        countdownSprite.draw(g, (screenWidth - countdownSprite.getWidth(s)) >> 1, (screenHeight - countdownSprite.getHeight(s)) >> 1, s, 0);
                    }
                }
            }
            if (flashTimer > 0) {
                s = 6;
                countdownSprite.setFrame(s, 100);
                // The frame-6 value starts from the one that makes the frame 40 screen-widths
                // wide, relative to its width at 100, and grows by 2 per remaining flash tick. The
                // frame is drawn a quarter of the way down the screen.
                aX = (screenWidth * 40) / countdownSprite.getWidth(s);
                g.setClip(0, 0, screenWidth, screenHeight);
                h = (aX + (flashTimer << 1));
                countdownSprite.setFrame(s, h);
                countdownSprite.draw(g, (screenWidth - countdownSprite.getWidth(s)) >> 1, (screenHeight - countdownSprite.getHeight(s)) >> 2, s, 0);
            }
        } else if (state == 0) {
            // Only bit 16 of the mask can push the value to 8 or more, so the prompt shows for
            // ticks 0 to 15 of every 32.
            if ((stateTimer & 21) < 8) {
                game.drawText(g, game.getString(34), 0, (screenHeight - game.fontHeight) - 2 >> 1, -1, 0, 1, screenWidth - game.measureText(game.getString(34), -1, true));
            }
        } else if (state == 1) {
            spriteText = 0;
            h = 14;
            // Frames 0 to 3 follow each other every 14 ticks. The value falls within each band
            // from 440 at tick 0 to 440 - 371 = 69 at tick 13.
            if (stateTimer >= h * 3) {
                spriteText = 3;
            } else if (stateTimer >= h * 2) {
                spriteText = 2;
            } else if (stateTimer >= h * 1) {
                spriteText = 1;
            }
            h = 440 - (stateTimer % h) * 400 / h;
            g.setClip(0, 0, screenWidth, screenHeight);
            countdownSprite.setFrame(spriteText, h);
            countdownSprite.draw(g, (screenWidth - countdownSprite.getWidth(spriteText)) >> 1, (screenHeight - countdownSprite.getHeight(spriteText)) >> 1, spriteText, 0);
        } else if (state == 4) {
            h = 14;
            // Frame 4 is shown for the first 28 ticks of state 4, with the value falling every two
            // ticks from 420 to 49.
            if (stateTimer >> 1 < h) {
                spriteText = 4;
                h = 420 - (stateTimer >> 1) * 400 / h;
                g.setClip(0, 0, screenWidth, screenHeight);
                countdownSprite.setFrame(spriteText, h);
                countdownSprite.draw(g, (screenWidth - countdownSprite.getWidth(spriteText)) >> 1, (screenHeight - countdownSprite.getHeight(spriteText)) >> 1, spriteText, 0);
            }
        }
    }
}
