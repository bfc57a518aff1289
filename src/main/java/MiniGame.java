/*
 * Runs seven small timed games, chosen by a type index from 0 to 6, on behalf of a host Game
 * object. start() loads images through the host, sizes everything from the screen and digit font,
 * and seeds random layouts; update() advances one tick from the host's key flags; render() draws
 * the frame and the header bar. The public state field is 0 while playing; update() moves it to 1
 * when a goal is reached or a survival timer runs out, and to 3 on a failure or on a timeout short
 * of the goal, then counts stateTimer down to states 2 and 4. Fields such as hazardLevel,
 * spawnDelay, flashMode, angle, sway and timeLeft are reused by several games with different
 * meanings. Several countdowns (flashMode, hitFlash, fadeTimer, shakeCounter, the mole and pair
 * animations) are decremented while drawing, so pacing depends on update() and render() being
 * called in turn, and start() must run before either of them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions use fixed-point units that differ by game: types 6 and 2 store quarter pixels (value
 * << 2), and types 3 and 4 store 1/256 pixels (value << 8). Drawing code shifts back by the same
 * amount, so any new coordinate must use the unit of the game it belongs to.
 */
public class MiniGame
{
    /** Referenz auf das Hauptprogramm */
    private Game host;
    /** Spieltyp */
    private int gameType;
    /** Status des Minispiels */
    public    int state;
    /** Übrige Zeit */
    private   int timeLeft;
    /** Maximale Zeit */
    private   int timeMax;
    /** Interner Zustandszähler */
    private   byte stateTimer;
    /** Hauptsprite der Spielfigur */
    private   Image frameImage;
    /** Hinteres Bild der Spielfigur */
    private   Image frameBottomImage;
    /** Zusatzbild der Spielfigur für den Flackereffekt */
    private   Image frameEndImage;
    /** Ziffernbild */
    private   Image digitImage;
    /** Sprite der fliegenden Teile im GoB-Spiel */
    private   Image objectImage;
    /** Zweites Animationsbild der fliegenden Teile im GoB-Spiel */
    private   Image objectAltImage;
    /** Bild für Steinbrocken im Scrollspiel */
    private   Image rockImage;
    /** Spriteanimation der Spielfigur im Nagelspiel */
    private   Image playerImage;
    /** Sprite des beweglichen Hindernisses im Nagelspiel */
    private   Image targetImage;
    /** Glocke für Minispiel Einschalten */
    private   Image bellImage;
    /** Zähler für den Blitzeffekt */
    private   byte flashMode;
    /** Verzögerung bis zum nächsten Generieren eines Hindernisses */
    private   int spawnDelay;
    /** Modus zum Overlay, um z.B. Kollision darzustellen */
    private   byte hitFlash;
    /** Zeit zum Ausblenden des Spielers */
    private   byte fadeTimer;
    /** Treffer- bzw. Animationszustand der Spielfigur */
    private   byte hazardLevel;
    /** Zeit bis zum nächsten Flackereffekt der Spielfigur */
    private   int nextEventTimer;
    /** Zeit zum Beben der Sicht */
    private   int shakeCounter;
    /** Höhe einer Ziffer */
    private   int digitHeight;
    /** Breite einer Ziffer */
    private   int digitWidth;
    /** Höhe der Anzeigeleiste */
    public    int headerHeight;
    /** Allgemeine Hintergrundfarbe*/
    private   int colorBg;
    /** Farbe des Zeitbalkens */
    private   int colorFill;
    /** Zusatzfarbe für Rand des Zeitbalkens */
    private   int colorEdge2;
    /** Zusatzfarbe für Rand des Zeitbalkens */
    private   int colorEdge;
    /** Winkel */
    private   int angle;
    /** Auslenkung der Schwingbewegung */
    private   int sway;
    /** Zielpunktzahl */
    public    int targetCount;
    /** Punktestand */
    public    int score;
    /** Position der Spielerfigur im Nageltreffspiel */
    private   int playerX;
    /** Position der Spielerfigur im Nageltreffspiel */
    private   int playerY;
    /** Geschwindigkeit der Spielerfigur im Nageltreffspiel */
    private   int velX;
    /** Geschwindigkeit der Spielerfigur im Nageltreffspiel */
    private   int velY;
    /** Breite der Spielerfigur im Nageltreffspiel */
    private   int playerW;
    /** Höhe der Spielerfigur im Nageltreffspiel */
    private   int playerH;
    /** Position des Hindernisses im Nageltreffspiel */
    private   int objX;
    /** Position des Hindernisses im Nageltreffspiel */
    private   int objY;
    /** Geschwindigkeit des Hindernisses im Nageltreffspiel */
    private   int objVelX;
    /** Geschwindigkeit des Hindernisses im Nageltreffspiel */
    private   int objVelY;
    /** Breite des Hindernisses im Nageltreffspiel */
    private   int objW;
    /** Höhe des Hindernisses im Nageltreffspiel */
    private   int objH;
    /** Position des Hindernisses im Nageltreffspiel */
    private   int tgtX;
    /** Position des Hindernisses im Nageltreffspiel */
    private   int tgtY;
    /** Geschwindigkeit des Hindernisses im Nageltreffspiel */
    private   int tgtVelX;
    /** Geschwindigkeit des Hindernisses im Nageltreffspiel */
    private   int tgtVelY;
    /** Breite des Hindernisses im Nageltreffspiel */
    private   int tgtW;
    /** Höhe des Hindernisses im Nageltreffspiel */
    private   int tgtH;
    /** Breite des Spielfeldes im Nageltreffspiel */
    private   int areaW;
    /** Höhe des Spielfeldes im Nageltreffspiel */
    private   int areaH;
    /** Energie im Nageltreffspiel */
    private   int energy;
    /** Maximale Energie im Nageltreffspiel */
    private   int maxEnergy;
    /** Ladestand des Blitzes (voll bei 10) */
    private   byte meter;
    /** Schonzeit bis zum doppelten Energieverlust */
    private   int energyDrain;
    /** Füllfarbe des Energiebalkens */
    private   int colorFill2;
    /** Farben des Energiebalkens im Nagelspiel */
    private   int colorBorder;
    /** Farben des Energiebalkens im Nagelspiel */
    private   int colorHighlight;
    /** Position des Spielers im Schubsspiel */
    private   int shipX;
    /** Position des Spielers im Schubsspiel */
    private   int shipY;
    /** Breite des Spielers im Schubsspiel*/
    private   int shipW;
    /** Höhe des Spielers im Schubsspiel */
    private   int shipH;
    /** Geschwindigkeit des Spielers im Schubsspiel */
    private   int shipVelX;
    /** Breite einer Zielscheibe im Schubsspiel */
    private   int shotW;
    /** Höhe einer Zielscheibe im Schubsspiel */
    private   int shotH;
    /** Anzahl der Zielscheiben im Schubsspiel */
    private   byte shotCount;
    /** Positionen der Zielscheiben im Schubsspiel */
    private   int[] shotX;
    /** Positionen der Zielscheiben im Schubsspiel */
    private   int[] shotY;
    /** Geschwindigkeiten der Zielscheiben im Schubsspiel */
    private   int[] shotSpeed;
    /** Bitcodierte Zielscheibeneigenschaften im Schubsspiel */
    private   byte[] shotKind;
    /** Bitcodierte Kriterien für Zielscheiben im Schubsspiel */
    private   byte pattern;
    /** Intervall, nach dem im Schubsspiel ein neues Kriterium gewählt wird */
    private   int spawnInterval;
    /** Die Kriterienanzeige ist im Schubsspiel aktiv */
    private   int waveActive;
    /** Liste der Zielscheibenfarben im Schubsspiel */
    private   int[] shotColors;
    /** Position des Agregats im GoB-Spiel */
    private   int anchorX;
    /** Position des Agregats im GoB-Spiel */
    private   int anchorY;
    /** Breite des Agregats im GoB-Spiel */
    private   int anchorW;
    /** Höhe des Agregats im GoB-Spiel */
    private   int anchorH;
    /** Breite der fallenden Teile im GoB-Spiel */
    private   int itemW;
    /** Höhe der fallenden Teile im GoB-Spiel */
    private   int itemH;
    /** Positionen der fallenden Teile im GoB-Spiel, Konstante: 9*/
    private   int[] itemX;
    /** Positionen der fallenden Teile im GoB-Spiel, Konstante: 9*/
    private   int[] itemY;
    /** Fall- und Sichtrichtung der fallenden Teile im GoB-Spiel, Konstante: 9*/
    private   byte[] itemDir;
    /** Geschwindigkeiten der fallenden Teile im GoB-Spiel, Konstante: 9*/
    private   int[] itemDx;
    /** Geschwindigkeiten der fallenden Teile im GoB-Spiel, Konstante: 9*/
    private   int[] itemDy;
    /** Code für eine gefangenes Teil im GoB-Spiel */
    private   boolean caught;
    /** Index des Arms für ein fallendes Teil im GoB-Spiel */
    private   byte targetIndex;
    /** Hebelphase für einen Arm im GoB-Spiel */
    private   byte swingPhase;
    /** Bewegungsumfang eines Arms im GoB-Spiel */
    private   int dashX;
    /** Bewegungsumfang eines Arms im GoB-Spiel */
    private   int dashY;
    /** Bewegungsrichtung für den Schlagarm */
    private   boolean rising;
    /** Ersatzfarbe der Teile ohne Bild im GoB-Spiel */
    private   int colorDebris;
    /** Anzahl der Reihen */
    private   byte rowCount;
    /** Maulwürfe werden gerade einzeln hoch oder runtergespielt */
    private   boolean[] cellOpen;
    /** y-Positionen der Maulwürfe */
    private   int[] cellY;
    /** y-Geschwindigkeiten der Maulwürfe */
    private   byte[] cellSpeed;
    /** Fehlgriff, Strafe steht aus */
    private   boolean cellWaiting;
    /** Code des Maulwurfszustandes */
    private   byte[] cellState;
    /** Maulwurfszeit */
    private   byte[] cellTimer;
    /** Trigger für Maulwurfsphasen */
    private   int phase; 
    /** Oberkante des Maulwurfsfeldes */
    private   int gridTop;
    /** x-Positionen der Felder */
    private   int[] cellX;
    /** y-Positionen der Felder */
    private   int[] cellBaseY;
    /** Breite einer Sektion */
    private   int cellW;
    /** Höhe eines Feldes */
    private   int gridH;
    /** Breite des Maulwurfs */
    private   int imgW;
    /** Halbe Höhe des Maulwurfs */
    private   int imgHalfH;
    /** Farbe der Feldlinien */
    private   int colorLines;
    /** Unbenutzter Zähler */
    private   int idleFrame;
    /** Anzahl Quick-Time Events */
    private   byte slotCount;
    /** Ziele für Quick-Time Events */
    private   int[] slotTarget;
    /** Längen für Quick-Time Events */
    private   int[] slotLen;
    /** Status für Quick-Time Events */
    private   byte[] slotState;
    /** Index für Quick-Time Events */
    private   byte slotIndex;
    /** Fortschritt des aktuellen Quick-Time Events */
    private   int slotTick;
    /** Breite der Balken für Quick-Time Events */
    private   int barWidth;
    /** Position der Balken für Quick-Time Events */
    private   int barX;
    /** Correct */
    private   int colorOk;
    /** Falsch */
    private   int colorBad;
    /** Leer */
    private   int colorEmpty;
    /** Rahmenfarbe der Balken */
    private   int colorGrid;
    /** Randfarbe der Anzeigestäbe */
    private   int colorMark;
    /** Anzahl der Verbindermarker */
    private   byte pairCount;
    /** Farben der Paare */
    private   int[] pairColors = {0xff0000, 0x00c000, 0x0000ff, 0x00ffff, 0xff00ff, 0xffff00, 0xff8000, 0x8000c0, 0x808080, 0xffffff};
    /** Markergröße */
    private   int pairW, pairH;
    /** Markerpositionen */
    private   short[] leftX, leftY, rightX, rightY;
    /** Bereits verbundene Paare */
    private   boolean[] pairDone;
    /** Gesuchtes Paar */
    private   byte pairTarget;
    /** Gerade verbundenes Paar (Animation) */
    private   byte pairSelected;
    /** x-Position der Spielfigur im Scrollspiel (Festkomma) */
    private   int scrollX;
    /** y-Position der Spielfigur im Scrollspiel (Festkomma) */
    private   int scrollY;
    /** Fortschritt des Sprungs */
    private   int jumpStep;
    /** Sprung aktiv */
    private   boolean jumping;
    /** Breite der Spielfigur im Scrollspiel (Festkomma) */
    private   int figureW;
    /** Höhe der Spielfigur im Scrollspiel (Festkomma) */
    private   int figureH;
    /** Geschwindigkeit der Spielfigur im Scrollspiel */
    private   int scrollVel;
    /** Position von Steinen im Scrollspiel */
    private   int[] rockX;
    /** Position von Steinen im Scrollspiel */
    private   int[] rockY;
    /** Breite eines Steins */
    private   int rockW;
    /** Höhe eines Steins */
    private   int rockH;
    /** Geschwindigkeit von Steinen */
    private   int[] rockVx;
    /** Flugbahn des Steins (Sinus-Winkel) */
    private   int[] rockAngle;
    /** Flugbahn des Steins (Sinus-Amplitudenfaktor) */
    private   byte[] rockSpeed;
    /** Faktor für Anfangsgeschwindigkeit des Steins */
    private   byte rockSpeedMax;
    /** Anzahl der Steine in einer Welle */
    private   byte rockCount;


    
    /** Testet, ob die Zifferntaste i gedrückt ist. */
    private boolean isKeyDown(int i)
    {
        // Each digit key flag is ANDed with a test on i, so only the flag that matches i can make
        // the result true. Any i outside 0 to 9 matches none of them and yields false.
        // Non-short-circuit & and | are used, so every flag is read on every call.
        if( (((host.key0 & i==0) | (host.key1 & i==1) | (host.key2 & i==2) | (host.key3 & i==3) | (host.key4 & i==4) | (host.key5 & i==5) | (host.key6 & i==6) | (host.key7 & i==7) | (host.key8 & i==8) | (host.key9 & i==9)) == true) )
            return true;
        else
            return false;
    }

    /** Initialisiert Skalierung */
    private void layout()
    {
        // Hackepter Maxgröße
        if(gameType==6)
        {
            // The playfield of type 6 is the whole screen in quarter pixels, so a 176 by 208
            // screen gives areaW 704 and areaH 832; the header is excluded later by the
            // headerHeight<<2 tests.
            areaH = host.screenHeight << 2;
            areaW = host.screenWidth << 2;
        }
        // Schubsen
        if(gameType==2)
        {
            // shipY is rebuilt from scratch on every call, so the sway added below does not
            // accumulate from tick to tick; only the angle advances. The value starts as the top
            // of the back image resting on the screen bottom, in quarter pixels.
            shipY = (host.screenHeight - frameBottomImage.getHeight()) <<2;

            // shipH holds half the image height in quarter pixels, so a 64 pixel tall frame gives
            // shipH 128, (128>>4)*13 = 104, minus 24 leaves 80 quarter pixels, lifting the ship by
            // 20 pixels.
            shipY -= ((shipH>>4) * 13) - 24;
            // sway is also read by render(), which offsets the back image against it, so both the
            // ship and its back image bob together while angle grows by 4 per running tick.
            sway = Game.sin(angle)>>4;
            shipY += sway;
            if(state==0)
                angle += 4;
        }
        // GoB
        if(gameType==4)
        {
            // The anchor is centred horizontally and vertically in the area below the header, then
            // raised 5 pixels. anchorW and anchorH are still zero on the first call made by
            // start() on a fresh object, but layout() runs again at the top of every update(),
            // after start() has set them.
            anchorX = (host.screenWidth >> 1) - (anchorW >> 1);
            anchorY = headerHeight + ((host.screenHeight-headerHeight) >> 1) - (anchorH >> 1) - 5;
            sway = Game.sin(angle)>>6;
            anchorY += sway;
            if(state==0)
                angle += 4;
            // dashX is the extra arm reach derived from the free space left of the anchor: with
            // anchorX 60 it is (150*30)>>7 = 35 pixels.
            dashX = ((300/2)*(anchorX >> 1))>>7;
            // dashY scales dashX by the ratio of playfield height to screen width in 8-bit fixed
            // point, so the arm reaches equally far into the top and bottom rows. Example: dashX
            // 35, 200 free rows, width 176 gives (8960*200/176)>>8 = 39.
            dashY = ((dashX<<8)*(host.screenHeight-headerHeight)/host.screenWidth)>>8;
        }
        // Maulwurf
        if(gameType==5)
        {
            // The mole grid starts half a header height below the header. The screen is split into
            // three columns, each with a margin x on both sides: width 176 gives a column of 58, x
            // = 58>>4 = 3 and cellW = 58 - 6 = 52.
            gridTop = headerHeight + (headerHeight >> 1);
            int x = (host.screenWidth / 3) >> 4;
            // y is both the cell height and the gap above each row, so rows sit 2*y apart. With
            // height 208 and header 13, gridTop is 19 and y = (208-19-6)/6 - 1 = 29.
            int y = (host.screenHeight - gridTop - (headerHeight>>1))/6 - 1;

            cellW = (host.screenWidth / 3) - (x<<1);
            gridH = y;

            for(byte i=0; i<9; i++)
            {
                // Cells are numbered row by row, i%3 giving the column and i/3 the row, matching
                // the 3x3 keypad. In the example the columns start at 3, 61 and 119 and the rows
                // at 48, 106 and 164.
                cellX[i] = x + ((x<<1)+cellW)*(i%3);
                cellBaseY[i] = gridTop + y + (y + gridH)*(i/3);
            }
        }
        // Einschalten
        if(gameType==1)
        {
            // The bar width is 20 pixels on a 176 pixel wide screen and scales linearly, so width
            // 240 gives 27.
            barWidth = (host.screenWidth * 20) / 176;
        }
        // ConnectTheDots
        if(gameType==0)
        {
            // The markers of type 0 keep a fixed 9 by 9 pixel size whatever the screen.
            pairW = pairH = 9;
        }
    }
    
    /** Konstruktion des Objekts */
    public MiniGame(Game host)
    {
        // Allgemeine Hintergrundfarbe
        this.host = host;
        // Colours are packed as 0xRRGGBB, the form Graphics.setColor(int) takes; the shifts place
        // each component in its byte.
        this.colorBg = (48<<16)+(96<<8)+80;
        // Farbe des Zeitbalkens
        this.colorFill = (248<<16)+(168<<8)+8;
        // Zusatzfarbe für Rand des Zeitbalkens
        this.colorEdge = (248<<16)+(136<<8)+8;
        // Zusatzfarbe für Rand des Zeitbalkens
        this.colorEdge2 = (244<<16)+(255<<8)+170;
        // Farben des Energiebalkens im Nagelspiel
        this.colorFill2 = (255<<16)+(80<<8)+80;
        this.colorBorder = (145<<16)+(0<<8)+0;
        this.colorHighlight = (255<<16)+(187<<8)+187;
        
        // Ersatzfarbe der Teile im GoB-Game
        this.colorDebris = (170<<16)+(34<<8)+204;
        // The mole grid lines are drawn in the background colour, so they show only where they
        // cross the drawn sprites and bars of that game.
        this.colorLines = this.colorBg;
        this.idleFrame = 0;
        // Leere Balken
        this.colorEmpty = (187<<16)+(187<<8)+187;
        // Quick-Time Events
        this.colorOk  = (0<<16)+(255<<8)+0;
        this.colorBad = (255<<16)+(0<<8)+0;
        // Normalraster
        this.colorGrid = (68<<16)+(68<<8)+68;
    }

    /** Gibt Bilder und Spieldaten frei */
    public void releaseImages()
    {
        // Only the per-game images and arrays are dropped so they can be garbage collected.
        // update() and render() dereference these arrays, so start() must run again before the
        // object is used.
        frameImage = frameBottomImage = frameEndImage = null;
        playerImage = targetImage = null;
        shotKind = null;
        shotX = shotY = shotSpeed = null;
        shotColors = null;
        objectImage = objectAltImage = null;
        itemX = null; itemY = null;
        itemDx = itemDy = null;
        itemDir = null;
        cellX = cellBaseY = null;
        cellTimer = null;
        cellState = null;
        cellOpen = null;
        cellY = null;
        cellSpeed = null;
        leftX = leftY = rightX = rightY = null;
        pairDone = null;
        bellImage = null;
        slotTarget = null;
        slotLen = null;
        slotState = null;
        rockImage = null;
        rockX = null;
        rockY = null;
        rockVx = null;
        rockAngle = null;
        rockSpeed = null;
    }
    

    /** Ermittelt, ob der Index eines Minispiels gültig ist.
     * @return TRUE, wenn der Index zwischen 0 und 6 (einschliesslich) liegt.
     */
    public static final boolean isValidType(final int type)
    { 
        // Any value other than 0 to 6 is rejected, matching the game types handled in start(),
        // update() and render().
        if(type == 0) return true;
        if(type == 1) return true;
        if(type == 2) return true;
        if(type == 3) return true;
        if(type == 4) return true;
        if(type == 5) return true;
        if(type == 6) return true;
        return false;
    }
    
    /** Anlage eines neuen Minispiels.
     * @param type        Index des Minispiels, zulässig: von 0 bis 6
     * @param difficulty  Schwierigkeitsgrad, 0 ist leicht
     * @return TRUE, wenn das Minispiel korrekt angelegt wurde. 
     */
    public boolean start(final int type, final int difficulty)
    {
        // gameType selects the branch in every later call; start() does not reset the score or
        // arrays of other types, so only the branch for this type is consistent afterwards.
        gameType = type;
        
        // Lade Rahmen (ausgenommen bei ConnectTheDots)
        if(gameType!=0)
        {
            // Type 0 never draws the character sprite, so it skips these three images; all other
            // types need frameImage for their sizes.
            frameImage = host.loadImage("FH");
            frameBottomImage = host.loadImage("FB");
            frameEndImage = host.loadImage("FE");
        }
        
        // Lade Ziffern
        digitImage = host.loadImage("D");
        // Without a digit strip the digits are drawn as text, so the width of a wide glyph and the
        // font height stand in for the cell size.
        if(digitImage==null)
        {
            digitWidth = host.measureText("W", 0, true);
            digitHeight = host.fontHeight;
        }
        else
        {
            digitWidth = digitImage.getWidth();
            // The digit strip holds 13 glyphs stacked vertically; drawDigit() shows glyph n by
            // shifting the strip up by n cells, and index 10 is the slash.
            digitHeight = digitImage.getHeight()/13;
        }

        // Allgemeine Einstellung für Minispiele
        state = 0;
        flashMode = 0;
        spawnDelay = 0;
        hitFlash = 0;
        // fadeTimer -1 and shakeCounter -1 mean inactive: drawSprite() only counts fadeTimer while
        // it is not -1, and render() only shakes while shakeCounter is 0 or more.
        fadeTimer = -1;
        hazardLevel = 0;
        shakeCounter = -1;
        // The first idle flicker fires 40 plus a random number of ticks after start; update()
        // re-arms it the same way after each flicker.
        nextEventTimer = 40 + host.randomInt(50);
        angle = 0;

        // Nageltreffspiel
        if(gameType==6)
        {
            // Lade Grafiken
            playerImage = host.loadImage("PH");
            targetImage = host.loadImage("DR");
            // Lege die Spieldauer fest
            timeLeft = (difficulty==0) ? 1000 : 2000;
            timeMax = timeLeft;
            // Initial kein Schlag
            hazardLevel = 1;

            // Lese Größe des Hindernisses aus
            objW = frameImage.getWidth(); 
            // The obstacle uses the upper half of the frame image, which is the two bands
            // drawSprite() shows. Its collision box is reduced by 9 by 6 pixels and then converted
            // to quarter pixels: a 40 by 80 frame gives 31 by 34 pixels, or 124 by 136.
            objH = frameImage.getHeight()>>1;
            // Ziehe Pixel für die Kollisionsberechnung ab
            objW -= 9;
            objH -= 6;
            // Skaliere die Breite (Festkommaarithmetik, 2 Nachkommabits)
            objW <<= 2;
            objH <<= 2;
            
            // Lese Größe des beweglichen Hindernisses
            tgtW = (targetImage.getWidth()) << 2;
            // The moving target uses its full image size, in quarter pixels.
            tgtH = (targetImage.getHeight()) << 2;

            // Initialisiere Größe der Spielanzeige
            headerHeight = 1+(digitHeight<<1);
            // Lege Position/Größe von Teilelementen fest, welche dynamisch angefasst werden.
            layout();
            // Lese Größe der Spielfigur
            playerW = (playerImage.getWidth()) << 2;
            // Two extra pixel rows are added to the player height, so the charge meter drawn 2
            // pixels above the box bottom lies inside the player's box.
            playerH = (playerImage.getHeight()+2) << 2;

            // Spiele die Startpositionen aus
            playerX = (areaW - playerW) >> 1;
            // All three bodies start centred on the same spot; the collision tests only run while
            // the game is ticking, so the initial overlap is resolved by the first moves.
            playerY = (areaH - playerH) >> 1;
            objX = (areaW - objW) >> 1;
            objY = (areaH - objH) >> 1;
            tgtX = (areaW - tgtW) >> 1;
            tgtY = (areaH - tgtH) >> 1;
            
            // Spiele Richtungen und Geschwindigkeiten aus (abhängig von der Bildschirmbreite)
            do
            {
                // gute Terminals
                if(host.screenWidth>220)
                {
                    // The speed range grows with the screen width, and the enclosing loop repeats
                    // until at least one component is non-zero, so the obstacle never starts at
                    // rest. Example: a draw of 3 on a wide screen gives 3 - 8 = -5, doubled below
                    // to -10 quarter pixels, or 2.5 pixels per tick.
                    objVelX = host.randomInt(17) - 8;
                    objVelY = host.randomInt(17) - 8;
                }
                // mittlere Terminals
                else if(host.screenWidth>170)
                {
                    objVelX = host.randomInt(15) - 7;
                    objVelY = host.randomInt(15) - 7;
                }
                // schlechte Terminals
                else
                {
                    objVelX = host.randomInt(9) - 4;
                    objVelY = host.randomInt(9) - 4;
                }
            }
            while(objVelX==0 && objVelY==0);
            // The target gets its own start velocity with the same retry rule, but with a narrower
            // range on middle-sized screens.
            do
            {
                // gute Terminals
                if(host.screenWidth>220)
                {
                    tgtVelX = host.randomInt(17) - 8;
                    tgtVelY = host.randomInt(17) - 8;
                }
                // mittlere Terminals
                else if(host.screenWidth>170)
                {
                    tgtVelX = host.randomInt(13) - 6;
                    tgtVelY = host.randomInt(13) - 6;
                }
                // schlechte Terminals
                else
                {
                    tgtVelX = host.randomInt(9) - 4;
                    tgtVelY = host.randomInt(9) - 4;
                }
            }
            while(tgtVelX==0 && tgtVelY==0);
            // Doubling keeps the start speeds on the same even grid as the speeds chosen after
            // wall bounces on wider screens.
            objVelX <<= 1; objVelY <<= 1;
            tgtVelX <<= 1; tgtVelY <<= 1;

            // Spieler bleibt am Anfang stehen
            velX = velY = 0;
            // Vollständig gefüllter Energietank
            energy = maxEnergy = 800;
            // Schonzeit bis zum doppelten Energieverlust
            energyDrain = 300;
            // Blitz ist geladen
            meter = 10;
        }

        // Schubsen
        if(gameType==2)
        {
            // shotColors is indexed by shotKind>>3, so a colour index is 0, 1 or 2; the same index
            // is compared against pattern>>3 when a catch is judged.
            shotColors = new int[3];
            shotColors[0] = (255<<16)+(255<<8)+(0<<0);
            shotColors[1] = (255<<16)+(0<<8)+(0<<0);
            shotColors[2] = (0<<16)+(0<<8)+(255<<0);
            
            // The time budget is six spawn intervals, and update() opens a new criterion whenever
            // timeLeft is a multiple of spawnInterval. With 400 that happens at 2400, 2000, 1600,
            // 1200, 800 and 400, six prompts, the first on the very first tick.
            spawnInterval = (difficulty==0) ? 400 : 320;
            timeLeft = 6*spawnInterval;
            timeMax = timeLeft;
            // Reaching targetCount correct catches wins; one wrong catch loses at once.
            targetCount = (difficulty==0) ? 12 : 22;
            score = 0;
            waveActive = 0;
            headerHeight = digitHeight+3;
            // The ship's width is in quarter pixels, and its height is half the image height in
            // quarter pixels, the part drawSprite() shows.
            shipW = frameImage.getWidth() << 2;
            shipH = frameImage.getHeight() << 1;
            
            // Targets are 8 by 8 pixels, stored in quarter pixels like the ship.
            shotW = 32;
            shotH = 32;
            layout();
            
            // The ship starts at the right edge, 2 pixels in.
            shipX = ((host.screenWidth << 2)- shipW) - 8;
            shipVelX = 0;
            // Objekte
            shotCount = 9;
            // The new arrays start at 0, not at the free marker -1000, but the first update()
            // always opens a criterion because timeLeft starts at a multiple of spawnInterval, and
            // that step marks every slot free before anything is spawned.
            shotX = new int[shotCount];
            shotY = new int[shotCount];
            shotSpeed = new int[shotCount];
            shotKind = new byte[shotCount];
        }
        
        // GoB
        if(gameType==4)
        {
            // Either item image may be null; drawing then falls back to filled rectangles and the
            // item size to 10 by 10 pixels.
            objectImage = host.loadImage("F");
            objectAltImage = host.loadImage("FW");
            timeLeft = difficulty == 0 ? 1600 : 3200;
            timeMax = timeLeft;
            // layout() runs here before anchorW and anchorH are read from the frame image; the
            // next update() repeats it with the real sizes.
            layout();
            
            anchorW = frameImage.getWidth(); 
            anchorH = frameImage.getHeight()>>1;
            
            // The nine slots form a 3x3 grid around the anchor: row i/3 and column i%3 give the
            // side an item enters from, and slot 4 is the anchor itself and never holds an item.
            itemX  = new int[9];
            itemY  = new int[9];
            itemDir  = new byte[9];
            itemDx = new int[9];
            itemDy = new int[9];
            itemW = objectImage!=null ? objectImage.getWidth() : 10;
            itemH = objectImage!=null ? objectImage.getHeight() : 10;
            headerHeight = digitHeight+3;

            swingPhase = -1;
            targetIndex = -1;
            caught = false;
            // s is a speed of width/240 pixels in 8-bit fixed point scaled by 128, so width 240
            // gives 128 (half a pixel per tick) and width 176 gives 93.
            int s = ((host.screenWidth<<7)/240);
            for(byte i=0; i<9; i++)
            {
                // -1000000 marks a free slot; update() and render() test for exactly this value.
                itemX[i] = -1000000;
                itemDir[i] = 0;
                // The top row moves down, the bottom row up and the middle row not vertically. The
                // vertical speed is scaled by height over width, so diagonal items reach the
                // centre horizontally and vertically at the same time.
                if(i<3)
                    itemDy[i] = (((host.screenHeight - headerHeight)*s)/host.screenWidth);
                else if(i>5)
                    itemDy[i] = -(((host.screenHeight - headerHeight)*s)/host.screenWidth);
                else
                    itemDy[i] = 0;

                // The left column moves right, the right column left and the middle column not
                // horizontally, so slots 1 and 7 move straight up or down and slots 3 and 5
                // straight sideways.
                if(i%3==0)
                    itemDx[i] = s;
                else if(i%3==2)
                    itemDx[i] = -s;
                else
                    itemDx[i] = 0;
            }

        }
        
        // Maulwurf
        if(gameType==5)
        {
            // rowCount is set here but the grid code below always uses 9 cells.
            rowCount = 3;
            targetCount = (difficulty==0) ? 12 : 28;
            score = 0;
            timeLeft = (difficulty==0) ? 950 : 1250;
            timeMax = timeLeft;
            // Per cell, cellY is the height risen out of the hole, cellSpeed the change per tick,
            // cellTimer the wait at the top, cellOpen whether a mole is out and cellState a hit
            // countdown, -1 when not hit.
            cellX = new int[9];
            cellBaseY = new int[9];
            cellTimer = new byte[9];
            cellState = new byte[9];
            cellOpen = new boolean[9];
            cellY =  new int[9];
            cellSpeed =  new byte[9];
            headerHeight = digitHeight+3;
            layout();

            // Every cell starts closed and unhit; phase 0 is the normal spawning mode.
            for(byte i=0; i<9; i++)
            {
                cellTimer[i] = 0;
                cellState[i] = -1;
                cellOpen[i] = false;
            }
            phase = 0;
            cellWaiting = false;
            // Maße der Spielfigur
            imgW = frameImage.getWidth();
            // The mole's visible height is half the frame image, the two bands that drawSprite()
            // draws.
            imgHalfH = frameImage.getHeight() >> 1;
        }
        
        // Einschalten
        else if(gameType==1)
        {
            // bellImage is only drawn when frameBottomImage was found, and the bell bubble reads
            // its height.
            bellImage = host.loadImage("B");
            // Short screens lose a quarter of the bars: 10 becomes 8 and 6 becomes 5.
            slotCount = (byte)((difficulty==0) ? 6 : 10);
            if(host.screenHeight<=160)
                slotCount -= (slotCount >> 2);
            // Half the bars plus two must be hit to win: 10 bars need 7, 8 need 6, 6 need 5 and 5
            // need 4.
            targetCount = (slotCount>>1) + 2;
            slotTick = 0;
            // slotState per bar: 0 waiting for the first key, 3 active, 4 active and already hit,
            // 1 hit and finished, 2 missed.
            slotTarget = new int[slotCount];
            slotLen = new int[slotCount];
            slotState = new byte[slotCount];
            headerHeight = digitHeight+3;
            layout();
            barX = 10;
            // Verteile die verfügbare Höhe zufällig auf die Balken
            int left = (host.screenHeight - (headerHeight<<1)) - ((slotCount<<1)-2);
            System.out.println("left: " + String.valueOf(left));
            // Each bar is at least one digit tall, so the digit drawn beside it fits; a bar's
            // length in pixels is also the number of ticks it stays active.
            int minH = digitHeight;
            for(byte i=0; i<slotCount; i++)
                slotLen[i] = minH;

            // Rest ist zufällig
            left -= (minH * slotCount);
            System.out.println("left bez minH: " + String.valueOf(left));
            // Each bar except the last takes a random share of at most half of what remains, and
            // the loop stops once nothing is left. In the example 172 - 60 = 112 remain to share
            // out.
            for(byte i=0; i<slotCount-1; i++)
            {
                slotLen[i] += host.randomInt(left >> 1);
                left -= (slotLen[i]-minH);
                if(left <= 0)
                    break;
            }
            
            // Whatever the loop did not hand out goes to the last bar, so when left is still
            // positive the bars fill the computed height exactly.
            if(left > 0)
                slotLen[slotCount-1] += left;
            // Vermischt die Reihen
            for(byte i=0; i<10; i++)
            {
                // Ten random swaps shuffle the lengths, so the last bar is not always the one
                // holding the remainder.
                int a = host.randomInt(slotCount);
                int b = host.randomInt(slotCount);
                int dmy = slotLen[a];
                slotLen[a] = slotLen[b];
                slotLen[b] = dmy;
            }
            // Ziffern der Balken
            for(byte i=0; i<slotCount; i++)
            {
                // aktuelle Ziffer
                slotTarget[i] = host.randomInt(10);
                // Every bar starts in state 0; the game waits for the first bar's digit before any
                // bar is timed.
                slotState[i] = 0;
            }
            slotIndex = 0;
            // In type 1 timeLeft counts up as a tick counter and is not compared with timeMax.
            timeLeft = 0;
            score = 0;
            return true;
        }
        
        // ConnectTheDots (Kuscheln)
        else if(gameType==0)
        {
            // Both difficulties use ten pairs, one per digit key 0 to 9 and per colour in
            // pairColors.
            pairCount = (byte)((difficulty==0) ? 10 : 10);
            leftX = new short[pairCount];
            leftY = new short[pairCount];
            rightX = new short[pairCount];
            rightY = new short[pairCount];
            pairDone = new boolean[pairCount];
            headerHeight = digitHeight+3;
            layout();
            // Belegte Zeilen merken
            boolean[] map = new boolean[10];
            // Linke Seite
            for(byte i=0; i<pairCount; i++)
            {
                // The left marker's x is one of ten steps across the left half, keeping 5 pixels
                // from the edge and the marker inside the half.
                leftX[i] = (short)(((host.screenWidth>>1) - pairW - 5) * host.randomInt(10) / 10 + 5);
                // map records the ten used rows, so each left marker gets its own row; with ten
                // pairs and ten rows each row is used exactly once, which also lets this retry
                // loop end.
                do
                {
                    leftY[i] = (short)host.randomInt(10);
                }
                while(map[leftY[i]] == true);
                map[leftY[i]] = true;
                // The row index becomes a y position: with height 208 and header 13, row 5 gives
                // 16 + 195*5/10 = 113.
                leftY[i] = (short)((headerHeight+3) + (host.screenHeight - headerHeight - 3) * leftY[i] / 10);
            }
            // Rechte Seite
            for(byte i=0; i<pairCount; i++)
                map[i] = false;
            for(byte i=0; i<pairCount; i++)
            {
                // The right marker's x is one of ten steps across the right half, leaving room for
                // the marker and the digit label drawn to its right.
                rightX[i] = (short)((host.screenWidth >> 1) + host.randomInt(10) * ((host.screenWidth >> 1) - pairW - digitWidth) / 10);
                // The same row rule holds on the right side, with map cleared first.
                do
                {
                    rightY[i] = (short)host.randomInt(10);
                }
                while(map[rightY[i]] == true);
                map[rightY[i]] = true;
                // Rows map to the same y grid as on the left, so the line between a pair slopes by
                // whole row steps.
                rightY[i] = (short)((headerHeight+3) + (host.screenHeight - headerHeight - 3) * rightY[i] / 10);
            }
            map = null;
            // pairSelected -1 means no connect animation is running; update() only takes keys
            // while it is -1.
            pairTarget = (byte)host.randomInt(pairCount);
            pairSelected = -1;
            // Berechnet die Zeitobergrenze
            timeMax = (difficulty==0) ? 1100 : 800;
            // Time runs down from timeMax, and each wrong key takes 40 ticks off.
            timeLeft = timeMax;
            // Austauschen der Farben an zufällige Positionen
            for(byte i=0; i<10; i++)
            {
                // Ten random swaps shuffle the colours; pairColors belongs to the object, so the
                // order carries over into the next start() on the same instance.
                int a = host.randomInt(10);
                int b = host.randomInt(10);
                int dmy = pairColors[a];
                pairColors[a] = pairColors[b];
                pairColors[b] = dmy;
            }
        }
        //  Hindernislauf
        else if(gameType==3)
        {
            // Without a rock image the rocks are 10 by 10 pixel rectangles.
            rockImage = host.loadImage("R");
            rockCount = (byte)((difficulty==0) ? 2 : 3);
            // The base rock speed scales with screen width in 8-bit fixed point. Width 176 gives
            // 5*45056/240 = 938, >>8 = 3 on the easy level and 10*45056/240 = 1877, >>8 = 7 on the
            // hard one.
            rockSpeedMax = (byte)(((difficulty==0 ? 5 : 10)*(host.screenWidth<<8))/240>>8);
            rockY = new int[rockCount];
            rockX = new int[rockCount];
            rockVx = new int[rockCount];
            rockAngle = new int[rockCount];
            rockSpeed = new byte[rockCount];
            headerHeight = digitHeight+3;
            
            // Skaliert die Maße der Spielfigur in Festkommaarithmetik
            figureW = frameImage.getWidth()<<8; 
            // The figure's height is half the frame image in 1/256 pixels, matching the two bands
            // drawSprite() shows.
            figureH = frameImage.getHeight()<<7;
            if(rockImage!=null)
            {
                rockW = rockImage.getWidth()<<8; 
                rockH = rockImage.getHeight()<<8;
            }
            else
            {
                // The fallback rock size is 10 pixels in the same 1/256 pixel unit.
                rockW = 10*256; 
                rockH = 10*256;
            }
            
            // Every rock slot starts free, marked by -1000000.
            for(byte i=0; i<rockCount; i++)
                rockX[i] = -1000000;
            // Platziere die Spielfigur rechts unten
            scrollX = (host.screenWidth-1<<8) - figureW;
            // The figure stands on the screen bottom, at the right edge minus one pixel; the jump
            // code resets scrollY to this floor value.
            scrollY = (host.screenHeight<<8) - figureH;
            // Type 3 is a survival game: lasting until timeLeft drops below zero wins.
            timeLeft = (difficulty==0) ? 1000: 3000;
            timeMax = timeLeft;
            jumpStep = 0;
            scrollVel = 0;
            jumping = false;
        }
        return true;
    }
    
    /** Führt genau ein Rechenintervall durch.
     * @return FALSE, wenn der Schritt vorzeitig endete (z.B. durch Eingabe oder Zustandswechsel), sonst meist TRUE.
     */
    public boolean update()
    {
        // layout() is re-run every tick so the bobbing positions of types 2 and 4 follow angle.
        layout();
        // Zustandstimer zum Laufen bringen
        if(state==1)
        {
            // stateTimer is checked after the decrement, so a value of 15 keeps the game in state
            // 1 for 16 updates before state 2; the per-game code below still runs during states 1
            // and 3.
            stateTimer--;
            if(stateTimer<0)
            {
                state = 2;
                return false;
            }
        }
        else if(state==3)
        {
            stateTimer--;
            if(stateTimer<0)
            {
                state = 4;
                return false;
            }
        }
        
        // Flackereffekt der Spielfigur
        if(state==0)
        {
            // When the countdown passes zero, hitFlash 4 starts the overlay flicker in
            // drawSprite() and the next flicker is scheduled 40 plus a random number of ticks
            // ahead.
            nextEventTimer--;
            if(nextEventTimer<0)
            {
                hitFlash = 4;
                nextEventTimer = 40 + host.randomInt(50);
            }
        }
        
        // Nageltreffspiel
        if(gameType==6)
        {
            if(state==0)
            {
                // Durchlaufe den Spielzyklus
                if(flashMode==0)
                {
                    // Übrige Zeit zählt herunter
                    energy--;
                    // energy falls by one per tick, and by two once energyDrain has counted down
                    // past zero. The post-decrement compares the old value, so 300 gives 301
                    // single-loss ticks before the double loss. Time is tested before energy, so
                    // if both run out on the same tick the game is won.
                    timeLeft--;
                    // Nach Ablauf der Schonzeit doppelter Energieverlust
                    if(energyDrain--<0)
                        energy--;
                    // Energie- bzw. Zeitlimit erreicht
                    if(timeLeft<0)
                    {
                        // Surviving the clock wins; losing all energy loses and starts the fade,
                        // with a longer wait.
                        state = 1;
                        stateTimer = 15;
                        return false;
                    }
                    else if(energy<0)
                    {
                        state = 3;
                        stateTimer = 80;
                        fadeTimer = 50;
                        return false;
                    }
                    
                    // Blitz aufladen
                    if(meter<10 && (timeLeft&01)==0)
                        meter++;
                    boolean changeX = false, changeY = false;
                    int step;
                    // Wider screens accelerate the player by 2 quarter pixels per tick per key,
                    // others by 1.
                    if(host.screenWidth>175)
                        step = 2;
                    else
                        step = 1;
                    // Key 1, 7, 3 or 9 pushes along both axes, because each of them is listed in
                    // one horizontal and one vertical group; key10 to key13 join the digit groups.
                    if(host.key10|host.key4|host.key1|host.key7)
                    {
                        velX -= step;
                        changeX = true;
                    }
                    if(host.key11|host.key6|host.key3|host.key9)
                    {
                        velX += step;
                        changeX = true;
                    }
                    if(host.key12|host.key2|host.key1|host.key3)
                    {
                        velY -= step;
                        changeY = true;
                    }
                    if(host.key13|host.key7|host.key8|host.key9)
                    {
                        velY += step;
                        changeY = true;
                    }
                    
                    // Abbremsen, wenn keine Taste gedrückt ist
                    if(velX!=0&&changeX==false)
                    {
                        // Without a key on an axis, its speed drops by one toward zero each tick,
                        // so a speed of 6 stops after six ticks.
                        if(velX>0)
                            velX--;
                        else
                            velX++;
                    }
                    if(velY!=0&&changeY==false)
                    {
                        if(velY>0)
                            velY--;
                        else
                            velY++;
                    }
                    // The strike only fires when the meter is full. meter gains 1 on each tick
                    // with an even timeLeft, so an empty meter refills in 20 ticks. flashMode 4
                    // freezes this game branch until render() has counted it down, and the hit is
                    // settled in the flashMode 1 branch.
                    if(host.key5|host.key14)
                    {
                        if(meter==10)
                        {
                            flashMode = 4;
                            meter = 0;
                        }
                    }
                    // Wende Bewegung des Hindernisses an und teste Kollision mit Rand
                    boolean col = false;
                    // dx and dy keep the current direction unless a wall hit below sets the
                    // opposite one; a zero component counts as negative.
                    int dx = (objVelX>0) ? 1 : -1;
                    int dy = (objVelY>0) ? 1 : -1;
                    objX += objVelX;
                    objY += objVelY;
                    // Each wall clamps the obstacle back inside the area; the top limit is the
                    // header height in quarter pixels.
                    if(objX<0)
                    {
                        dx = 1;
                        col = true;
                        objX = 0;
                    }
                    if(objX+objW>areaW)
                    {
                        dx = -1;
                        col = true;
                        objX = areaW-objW;
                    }
                    if(objY<headerHeight<<2)
                    {
                        dy = 1;
                        col = true;
                        objY = headerHeight<<2;
                    }
                    if(objY+objH>areaH)
                    {
                        dy = -1;
                        col = true;
                        objY = areaH-objH;
                    }
                    
                    // After any wall hit both speed components are re-rolled with the new
                    // directions, so the obstacle bounces at a random new angle. Example on a wide
                    // screen: dx -1 and a draw of 4 give (-1*6)<<1 = -12.
                    if(col==true)
                    {
                        // gute Terminals
                        if(host.screenWidth>220)
                        {
                            objVelX = dx*(2+host.randomInt(9))<<1;
                            objVelY = dy*(2+host.randomInt(9))<<1;
                        }
                        // mittlere Terminals
                        else if(host.screenWidth>170)
                        {
                            objVelX = dx*(2+host.randomInt(7))<<1;
                            objVelY = dy*(2+host.randomInt(7))<<1;
                        }
                        // schlechte Terminals
                        else
                        {
                            objVelX = dx*(2+host.randomInt(7));
                            objVelY = dy*(2+host.randomInt(7));
                        }
                    }

                    // Bewegung für das bewegliche Ziel
                    col = false;
                    // The target follows the same wall and re-roll rules, with slightly smaller
                    // ranges on the smallest screens.
                    dx = (tgtVelX>0) ? 1 : -1;
                    dy = (tgtVelY>0) ? 1 : -1;
                    tgtX += tgtVelX;
                    tgtY += tgtVelY;
                    if(tgtX<0)
                    {
                        dx = 1;
                        col = true;
                        tgtX = 0;
                    }
                    if(tgtX+tgtW>areaW)
                    {
                        dx = -1;
                        col = true;
                        tgtX = areaW-tgtW;
                    }
                    if(tgtY<headerHeight<<2)
                    {
                        dy = 1;
                        col = true;
                        tgtY = headerHeight<<2;
                    }
                    if(tgtY+tgtH>areaH)
                    {
                        dy = -1;
                        col = true;
                        tgtY = areaH-tgtH;
                    }
                    
                    if(col==true)
                    {
                        // gute Terminals
                        if(host.screenWidth>220)
                        {
                            tgtVelX = dx*(2+host.randomInt(9))<<1;
                            tgtVelY = dy*(2+host.randomInt(9))<<1;
                        }
                        // mittlere Terminals
                        else if(host.screenWidth>170)
                        {
                            tgtVelX = dx*(2+host.randomInt(7))<<1;
                            tgtVelY = dy*(2+host.randomInt(7))<<1;
                        }
                        // schlechte Terminals
                        else
                        {
                            tgtVelX = dx*(2+host.randomInt(6));
                            tgtVelY = dy*(2+host.randomInt(6));
                        }
                    }
                    // Bewegung für den Spieler und Rändertests
                    playerX += velX;
                    playerY += velY;
                    // The player stops dead at any edge instead of bouncing.
                    if(playerX<0)
                    {
                        playerX = 0;
                        velX = 0;
                    }
                    if(playerX+playerW>areaW)
                    {
                        playerX = areaW-playerW;
                        velX = 0;
                    }
                    if(playerY<headerHeight<<2)
                    {
                        playerY = headerHeight<<2;
                        velY = 0;
                    }
                    if(playerY+playerH>areaH)
                    {
                        playerY = areaH-playerH;
                        velY = 0;
                    }
                    // Trefferstatus setzen
                    hazardLevel = 1;
                    
                    // The obstacle's box is shrunk to its inner 80 percent, less one pixel on the
                    // right and bottom. With objW 124 the box spans objX+12 to objX+107.
                    int LEFT = objX+(objW/10);
                    int RIGHT = (objX+(objW * 9 / 10)) - 4;
                    int TOP = objY+(objH/10);
                    int BOTTOM = (objY+(objH * 9 / 10)) - 4;
                    int RIGHTS = (playerX + playerW) - 4;
                    int BOTTOMS = (playerY + playerH) - 4;

                    // Hindernis liegt vollständig innerhalb der Spielerfigur
                    if((LEFT>=playerX && LEFT<=RIGHTS && TOP>=playerY && TOP<=BOTTOMS)&&
                        (RIGHT>=playerX && RIGHT<=RIGHTS && TOP>=playerY && TOP<=BOTTOMS)&&
                        (LEFT>=playerX && LEFT<=RIGHTS && BOTTOM>=playerY && BOTTOM<=BOTTOMS)&&
                        (RIGHT>=playerX && RIGHT<=RIGHTS && BOTTOM>=playerY && BOTTOM<=BOTTOMS))
                    {
                        // hazardLevel 0 means the player box holds all four corners of the
                        // obstacle's inner box; only then does a strike refill energy.
                        hazardLevel = 0;
                    }

                    // The target's inner box is built the same way, and touching it only needs one
                    // corner inside, so a touching target overrides the obstacle result for this
                    // tick.
                    LEFT = tgtX+(tgtW/10);
                    RIGHT = (tgtX+(tgtW * 9 / 10)) - 4;
                    TOP = tgtY+(tgtH/10);
                    BOTTOM = (tgtY+(tgtH * 9 / 10)) - 4;

                    // hazardLevel ends as 0, 1 or 2; render() also uses it as the obstacle's
                    // animation band.
                    if((LEFT>=playerX && LEFT<=RIGHTS && TOP>=playerY && TOP<=BOTTOMS) ||(RIGHT>=playerX && RIGHT<=RIGHTS && TOP>=playerY && TOP<=BOTTOMS) ||(LEFT>=playerX && LEFT<=RIGHTS && BOTTOM>=playerY && BOTTOM<=BOTTOMS) ||(RIGHT>=playerX && RIGHT<=RIGHTS && BOTTOM>=playerY && BOTTOM<=BOTTOMS))
                        hazardLevel = 2;
                    
                }
                // Sichert den Treffer und andere Ereignisse ab
                else if(flashMode==1)
                {
                    // This runs while flashMode is 1, between render()'s decrements. The normal
                    // branch is skipped during the flash, so hazardLevel still holds the result of
                    // the last ordinary tick.
                    if(hazardLevel==0)
                    {
                        // A strike on the obstacle adds 100 energy, capped at 800, and restarts
                        // the 300 tick grace before double drain.
                        energy += 100;
                        energyDrain = 300;
                        if(host.soundOn && host.soundMode==2)
                            host.successSound.play();
                        if(energy>maxEnergy)
                            energy = maxEnergy;
                    }
                    else if(hazardLevel==2)
                    {
                        // A strike while touching the target costs 40 energy and shakes the view
                        // for 21 frames; with hazardLevel 1 the strike does nothing.
                        energy -= 40;
                        shakeCounter = 21;
                        if(host.soundOn && host.soundMode==2)
                            host.failSound.play();
                    }
                }
            }
        }
        // Schubsen
        if(gameType==2)
        {
            // The win check comes before the criterion prompt and the time check, so the last
            // correct catch wins even on the tick time would run out.
            if(state==0)
            {
                // Das Ziel wird erreicht
                if(score>=targetCount)
                {
                    state = 1;
                    stateTimer = 30;
                    return false;
                }
                // Prüfe Ziel
                if(waveActive==0)
                {
                    // Zeit abgelaufen
                    if(timeLeft<=0)
                    {
                        state = 3;
                        stateTimer = 15;
                        return false;
                    }
                    else if(timeLeft%spawnInterval==0)
                    {
                        // pattern bits: bit 0 asks for a shape and bit 1 gives it (set means
                        // cross), bit 2 asks for a colour and bits 3 and up give its index. When
                        // no shape is chosen, color stays -1, so a colour is always required; when
                        // a shape is chosen, a second roll decides on a colour. Example: no shape
                        // and colour draw 2 give 4 + (2<<3) = 20.
                        byte previous = pattern;
                        do
                        {
                            // Innerhalb einer Gruppe gibt es ein Form- und Farbkriterium
                            pattern = 0;

                            // 50%, dass die Form ein Kriterium ist
                            int color = -1;
                            if(host.randomInt(100)<50)
                            {
                                pattern = (byte)(1+(((host.randomInt(100)<50) ? 1 : 0)<<1));
                                color = host.randomInt(100);
                            }
                            // 50%, dass die Farbe ein Kriterium ist
                            if(color<50)
                                pattern += 4+((host.randomInt(3))<<3);
                        }
                        // Wiederhole, wenn das selbe Muster hintereinander ankommt
                        while(pattern==previous);
                        // waveActive 1 pauses play and shows the criterion until key 5 or key14 is
                        // pressed.
                        waveActive = 1;

                        // Entferne alle
                        for(byte i=0; i<shotCount; i++)
                            shotX[i] = -1000;
                        // The early return keeps timeLeft on the multiple; the confirmation branch
                        // steps it past so the prompt does not repeat.
                        return false;
                    }
                    // timeLeft only counts down while no criterion is shown, so reading the prompt
                    // costs no time.
                    timeLeft--;

                    // Kreiere neue Scheibe
                    spawnDelay--;
                    if(spawnDelay<0)
                    {
                        // max stays true only while every slot is busy; the loop stops at the
                        // first free slot, so i then indexes it, and with all slots busy nothing
                        // spawns.
                        boolean max = true;
                        byte i;
                        for(i=0; i<shotCount; i++)
                        {
                            max &= (shotX[i]!=-1000);
                            if(max==false)
                                break;
                        }
                        // alle belegt?
                        if(max==false)
                        {
                            // x is picked in pixels so the whole 8 pixel target stays on screen,
                            // then stored in quarter pixels; the target starts one target height
                            // above the top edge.
                            shotX[i] = (host.randomInt(host.screenWidth - ((shotW>>2)*3)) + (shotW>>2))<<2;
                            shotY[i] = -shotH;
                            // Fall speed is 4 plus a random number of quarter pixels per tick.
                            shotSpeed[i] = 4 + host.randomInt(15);

                            // Form: gefüllt oder Kreuz
                            byte color = (byte)((host.randomInt(100)<50) ? 0+(1<<1) : 0);
                            // Farbe: gelb, rot oder blau
                            color += (((host.randomInt(3))<<3));
                            // shotKind uses the same bit layout as pattern: bit 1 for a cross,
                            // bits 3 and up for the colour index.
                            shotKind[i] = color;
                        }
                        // The next target spawns 6 plus a random number of ticks later.
                        spawnDelay = 6 + host.randomInt(11);
                    }

                    // Testet auf Kollision (Ziel mit Agregat)
                    int gobLEFT = 36;   
                    int gobRIGHT = 116;
                    int gobTOP = 108;
                    int gobBOTTOM = 128;
                    
                    // The catch box is a fixed rectangle relative to the ship's position, in the
                    // same quarter-pixel units, so it follows the ship's bob through shipY.
                    gobLEFT = gobLEFT+shipX;
                    gobRIGHT = gobRIGHT+shipX;
                    gobTOP = gobTOP+shipY;
                    gobBOTTOM = gobBOTTOM+shipY;
                    
                    // failed is set by a wrong catch and checked right after that target, so the
                    // first wrong catch ends the game on that tick.
                    boolean failed = false;
                    for(byte b=0; b<shotCount; b++)
                    {
                        if(shotX[b]!=-1000)
                        {
                            // Ziel-L/R
                            int left = shotX[b];
                            int right = (shotX[b] + shotW) - 4;
                            // Ziel-Unterkante
                            int bottom = (shotY[b] + shotH) - 4;
                            // A target counts as caught when either bottom corner lies inside the
                            // catch box.
                            if((left>=gobLEFT && left<=gobRIGHT && bottom>=gobTOP && bottom<=gobBOTTOM)||(right>=gobLEFT && right<=gobRIGHT && bottom>=gobTOP && bottom<=gobBOTTOM))
                            {
                                // A catch passes unless a required shape or colour differs; an
                                // empty requirement accepts anything.
                                boolean success = true;
                                // Bestehen Farbe/Form den Test?
                                if(((pattern&1)==1) && (pattern&2)!=(shotKind[b]&2))
                                    success = false;
                                if(((pattern&4)!=0) && (pattern>>3)!=(shotKind[b]>>3))
                                    success = false;
                                if(success==true)
                                {
                                    score++;
                                    if(host.soundOn && host.soundMode==2)
                                        host.successSound.play();
                                }
                                else
                                    failed = true;
                                // hazardLevel 6 starts the catch animation that render() maps to
                                // the ship's lower-body band, and the caught target is freed.
                                hazardLevel = 6;
                                shotX[b] = -1000;
                            }

                            // Losing here sets a long state timer; hazardLevel is 6 at this point,
                            // so the state 3 branch below starts the fade six updates later.
                            if(failed?true:false)
                            {
                                if(host.soundOn && host.soundMode==2)
                                    host.failSound.play();
                                state = 3;
                                stateTimer = 80;
                                return false;
                            }
                        }
                        if(shotX[b]!=-1000)
                        {
                            // Targets fall by their speed and are freed once their top passes the
                            // bottom edge, compared in pixels.
                            shotY[b] += shotSpeed[b];
                            if((shotY[b]>>2)>host.screenHeight)
                                shotX[b] = -1000;
                        }
                    }
                    
                    // Treffer-Animation herunterzählen
                    if(hazardLevel!=0)
                        hazardLevel--;
                    // Berechnet Bewegung des Spielers
                    boolean keyHeld = false;

                    // Left and right push the ship by 2 quarter pixels per tick, and friction
                    // takes 2 per tick off when neither is held.
                    if(host.key10|host.key4)
                    {
                        shipVelX -= 2;
                        keyHeld = true;
                    }
                    if(host.key11|host.key6)
                    {
                        shipVelX += 2;
                        keyHeld = true;
                    }
                    
                    // Abbremsen ohne Eingabe
                    if(shipVelX!=0&&keyHeld==false)
                    {
                        if(shipVelX>0)
                            shipVelX -= 2;
                        else
                            shipVelX += 2;
                    }
                    // The ship bounces off the side walls at half speed; a hit faster than 16
                    // quarter pixels per tick also triggers the overlay flicker. Example: speed
                    // -20 at the left wall becomes 10.
                    shipX = shipX + shipVelX;
                    // Randtest
                    if((shipX)<0)
                    {
                        if(shipVelX>16||shipVelX<-16)
                            hitFlash = 4;
                        shipX = 0;
                        shipVelX = -(shipVelX>>1);
                    }
                    if((shipX + shipW)>(host.screenWidth<<2))
                    {
                        if(shipVelX>16||shipVelX<-16)
                            hitFlash = 4;
                        shipX = (host.screenWidth<<2) - shipW;
                        shipVelX = -(shipVelX>>1);
                    }
                    
                    // Kleine Änderungen
                    if(shipVelX<2&&shipVelX>-2)
                        shipVelX = 0;
                    
                    // Aktion bestätigen
                }
                else if(waveActive==1&&(host.key14|host.key5))
                {
                    // The confirmation closes the prompt and steps timeLeft off the multiple of
                    // spawnInterval, so the same prompt is not opened again on the next tick.
                    waveActive = 0;
                    // verhindert, dass sofort wieder ein Kriterium gewählt wird
                    timeLeft--;
                    return false;
                }
            }
            // Spiel verloren: Spielfigur anschließend ausblenden
            else if(state==3)
            {
                // The countdown from the failed catch reaches 0 and starts the fade, then -1 keeps
                // it from starting again.
                hazardLevel--;
                if(hazardLevel==0)
                {
                    fadeTimer = 50;
                    hazardLevel = -1;
                }
            }
            // Spiel gewonnen
            else if(state==1)
            {
                // On a win the catch animation simply runs out and then stops at -1.
                hazardLevel--;
                if(hazardLevel==0)
                {
                    hazardLevel = -1;
                }
            }
        }

        if(gameType==4)
        {
            if(state==0)
            {
                // Type 4 is won by surviving: the timer ending gives state 1.
                timeLeft--;
                if(timeLeft<0)
                {
                    state = 1;
                    stateTimer = 30;
                    return true;
                }
                
                spawnDelay--;
                // neues Target
                if(spawnDelay<0)
                {
                    // Only the eight outer slots count; if any is free, one is chosen at random
                    // and spawned.
                    boolean max = true;
                    for(byte b=0; b<9; b++)
                    {
                        if(b!=4)
                            max &= (itemX[b]!=-1000000);
                    }

                    if(max==false)
                    {
                        // Wähle beliebiges (freies) Target
                        byte i;
                        // The retry loop skips the centre slot and busy slots; it ends because at
                        // least one outer slot is free.
                        do
                        {
                            i = (byte)host.randomInt(9);
                        }
                        while(itemX[i]!=-1000000||i==4);
                        // itemDir is a speed multiplier of 1 or 2; positive values move toward the
                        // anchor, negative ones away.
                        itemDir[i] = (byte)(host.randomInt(2)+1);
                        // Items enter from their side: the top row just above the header, the
                        // bottom row at the screen bottom, the middle row level with the arm
                        // origin at anchorY+29.
                        if(i<3)
                            itemY[i] = ((headerHeight - itemH))<<8;
                        else if(i>5)
                            itemY[i] = (host.screenHeight<<8);
                        else
                            itemY[i] = ((anchorY+29) - (itemH>>1))<<8;

                        // Left items start one item width off-screen, right items at the right
                        // edge, middle items centred.
                        if(i%3==0)
                            itemX[i] = -itemW<<8;
                        else if(i%3==2)
                            itemX[i] = (host.screenWidth<<8);
                        else
                            itemX[i] = ((host.screenWidth>>1) - (itemW>>1))<<8;
                    }
                    spawnDelay = 30 + host.randomInt(30);
                }
                // Ändere zufällig Richtung
                if(host.randomInt(100)<15)
                {
                    // About 15 percent of ticks reverse one random outer slot, sending its item
                    // away from the anchor; a flip on a free slot is overwritten when it next
                    // spawns.
                    int obIndex  =  host.randomInt(9);
                    while(obIndex==4)
                        obIndex  =  host.randomInt(9);
                    itemDir[obIndex] *= -1;
                }
                // Bewegung der Fallobjekte
                for(byte b=0; b<9; b++)
                {
                    if(itemX[b]!=-1000000)
                    {
                        // Items move by their base speed times itemDir in 1/256 pixels.
                        itemX[b] += itemDir[b]*itemDx[b];
                        itemY[b] += itemDir[b]*itemDy[b];
                        
                        // f switches between -2 and 2 every four ticks of timeLeft, adding a
                        // sideways zigzag: the vertical speed shifts x, and for horizontal paths
                        // the horizontal speed shifts y.
                        int f = ((timeLeft&07)<04) ? -2 : 2;
                        itemX[b] += f*itemDy[b];
                        if(itemDy[b]==0)
                            itemY[b] += f*itemDx[b];
                        
                        // An item leaving the screen gets a fresh positive direction, so it turns
                        // back toward the anchor instead of being freed.
                        if(itemX[b]>>8<-itemW||itemX[b]>>8>(host.screenWidth)||itemY[b]>>8<(-itemH)+headerHeight||itemY[b]>>8>host.screenHeight)
                            itemDir[b] = (byte)(host.randomInt(2)+1);
                    }
                }
                
                // Kollisionstest (Zerstörung des Agregats)
                boolean free = true;
                for(byte b=0; b<9; b++)
                {
                    if(b!=4)
                    {
                        // The test uses the item's leading corner: top-row items use their bottom
                        // edge and left-column items their right edge.
                        int y = (itemY[b]>>8);
                        if(b<3)
                            y = y+itemH-1;
                        int x = (itemX[b]>>8);
                        if(b%3==0)
                            x = x+itemW-1;
                        // An item whose leading corner enters the anchor box, inset by a few
                        // pixels, ends the game with the fade and a 60 tick wait.
                        if(itemX[b]!=-1000000&&(x > anchorX + 6)&&(x < anchorX + anchorW -1 - 9)&&(y > anchorY +  6)&&(y < anchorY +  anchorH -1 - 6))
                        {
                            itemX[b] = -1000000;
                            fadeTimer = 50;
                            state = 3;
                            stateTimer = 60;
                            if(host.soundOn && host.soundMode==2)
                                host.failSound.play();
                            return true;
                        }
                        // Test auf Eingabe
                        if(isKeyDown(b+1) && shakeCounter<0)
                            if(targetIndex==-1 && hazardLevel==0)
                            {
                                // Keys 1 to 9 select slots 0 to 8 like a keypad. A new arm starts
                                // only when no arm is out, the cooldown hazardLevel is 0 and no
                                // shake from a missed swing is running.
                                targetIndex = b;
                                free = false;
                                swingPhase = 0;
                                rising = true;
                            }
                    }
                }

                // The arm grows by one phase per tick up to 7 and shrinks back to -1, its reach
                // tracking swingPhase.
                if(targetIndex>=0)
                {
                    // prüfe mit rechter unterer Ecke
                    int yAxis = (itemY[targetIndex]>>8);
                    if(targetIndex<3)
                        yAxis = yAxis+itemH-1;
                    int xAxis = (itemX[targetIndex]>>8);
                    if(targetIndex%3==0)
                        xAxis = xAxis+itemW-1;

                    if(rising)
                        swingPhase+=1;
                    else
                        swingPhase-=1;

                    if(itemX[targetIndex]!=-1000000)
                    {
                        int dash_x = dashX;
                        int dash_y = dashY;

                        // Senkrechte bzw. waagrechte Bahnen erhalten eine größere Reichweite
                        if(itemDx[targetIndex]==0)
                            dash_y = (dash_y*15)/10;
                        else if(itemDy[targetIndex]==0)
                            dash_x = (dash_x*15)/10;

                        // Kollisionstest
                        int offX = anchorX + 19;
                        int offY = (anchorY+29);
                        // The catch box around the arm origin grows linearly with the phase.
                        // Example: dashX 35 and anchorW 40 give a half-width of 55 at phase 7 and
                        // 55*3/7 = 23 at phase 3.
                        int sub_offX = ((dash_x+(anchorW>>1))*swingPhase/7);
                        int sub_offY = ((dash_y+(anchorH>>1))*swingPhase/7);

                        // The box is symmetric around the origin, and the item's leading corner
                        // must lie strictly inside it.
                        if(xAxis>(offX-sub_offX) && xAxis<(offX+sub_offX) && yAxis>(offY-sub_offY) && yAxis<(offY+sub_offY))
                        {
                            // A caught item is freed from its slot and carried by the arm;
                            // render() draws it at the arm tip until the arm is back.
                            itemX[targetIndex] = -1000000;
                            caught = true;
                            rising = false;
                        }
                    }

                    // Umkehrung
                    if(swingPhase==7)
                    {
                        // A full swing without a catch drops from 7 to 5 at once, so the empty arm
                        // retracts one tick sooner, and it sets a 21 frame shake that blocks new
                        // input.
                        rising = false;
                        if(caught==false)
                        {
                            swingPhase-=2;
                            shakeCounter = 21;
                        }
                    }

                    // Bewegung beendet
                    if(swingPhase==-1)
                    {
                        // At -1 the arm is in; hazardLevel 6 gives a six tick cooldown before the
                        // next swing.
                        targetIndex = -1;
                        hazardLevel = 6;
                        if(caught==true)
                        {
                            if(host.soundOn && host.soundMode==2)
                                host.successSound.play();
                            caught = false;
                        }
                        else
                        {
                            if(host.soundOn && host.soundMode==2)
                                host.failSound.play();
                            // A miss also fires the idle flicker on the next tick.
                            nextEventTimer = 0;
                        }
                    }
                }
                // Treffer-Animation herunterzählen
                if(hazardLevel!=0)
                    hazardLevel--;
                // free is false only when a new swing started on this tick.
                return free;
            }
        }
        // Maulwurf
        if(gameType==5)
        {
            if(state==0)
            {
                // timeLeft keeps counting in every phase, including penalty waves.
                timeLeft--;

                // Bewege die aktiven Maulwürfe
                for(byte i=0; i<9; i++)
                {
                    // Only open, unhit moles move; a hit mole holds still while render() plays its
                    // hit countdown.
                    if((cellState[i]==-1)&cellOpen[i])
                    {
                        cellY[i] += cellSpeed[i];

                        // Wartezeit oben
                        if(cellTimer[i]>0)
                        {
                            // A mole waits at the top for 35 ticks in normal play, then sinks by 4
                            // per tick; in the penalty phases it waits 5 and sinks by 12.
                            int c = 35;
                            if(phase>=1)
                                c = 5;
                            if(++cellTimer[i]>c)
                            {
                                cellTimer[i] = 0;
                                if(phase<1)
                                    cellSpeed[i] = -4;
                                else
                                    cellSpeed[i] = -12;
                            }
                        }

                        // oberste Position erreicht
                        int y = gridH + (imgHalfH>>1);
                        // The top is one cell height plus a quarter of the mole's visible height.
                        // Reaching it parks the mole 5 below, stops it and starts the wait; the
                        // lower position keeps it from being parked again.
                        if(cellY[i]>=y)
                        {
                            cellY[i] = y -5;
                            cellSpeed[i] = 0;
                            cellTimer[i]++;
                        }

                        // wieder versunken
                        if(cellY[i]<=0)
                        {
                            // A mole back at or below zero height is closed, which frees the cell
                            // for spawning.
                            cellOpen[i] = false;
                        }
                    }
                }

                // Normaler Zustand
                if(phase==0)
                {
                    // kein Fehlgriff
                    if(cellWaiting==false)
                    {
                        // neuer Maulwurf
                        spawnDelay--;
                        // A closed cell is picked at random to rise at 8 per tick, and the next
                        // spawn comes 10 plus a random number of ticks later; with all cells open
                        // nothing spawns.
                        if(spawnDelay<0)
                        {
                            boolean max = true;
                            for(byte b=0; b<9; b++)
                                max &= cellOpen[b];
                            if(!max)
                            {
                                byte i;
                                do
                                {
                                    i = (byte)host.randomInt(9);
                                }
                                while(cellOpen[i]);
                                cellOpen[i] = true;
                                cellY[i] = 0;
                                cellSpeed[i] = 8;
                                spawnDelay = host.randomInt(50) + 10;
                            }
                        }

                        // behandle Spielereingaben
                        for(byte i=0; i<9; i++)
                        {
                            // Berühre Maulwurf
                            if(isKeyDown(i+1))
                            {
                                if(cellOpen[i])
                                {
                                    // weit genug oben
                                    if(cellY[i] > gridH / 5)
                                    {
                                        // A mole already in its hit countdown gives neither points
                                        // nor a penalty.
                                        if(cellState[i]==-1)
                                        {
                                            cellTimer[i] = 0;
                                            // cellState 50 starts the hit countdown in render(),
                                            // which closes the cell when it reaches -1.
                                            cellState[i] = 50;
                                            // Reaching the target wins at once with an 80 tick
                                            // wait.
                                            if(++score>=targetCount)
                                            {
                                                state = 1;
                                                stateTimer = 80;
                                            }
                                            if(host.soundOn && host.soundMode==2)
                                                host.successSound.play();
                                        }
                                    }
                                    // Fehlgriff
                                    else
                                    {
                                        // Pressing a mole that has risen no more than a fifth of a
                                        // cell, or an empty hole, is a miss; the penalty is
                                        // applied on the next tick.
                                        cellWaiting = true;
                                    }
                                }
                                // Fehlgriff
                                else
                                {
                                    cellWaiting = true;
                                }
                            }
                        }
                    }
                    // Fehlgriff: alle Maulwürfe versinken lassen
                    else
                    {
                        for(int i=0; i<9; i++)
                        {
                            // Every open, unhit mole that is rising or resting starts to sink;
                            // moles already sinking keep their speed.
                            if((cellOpen[i]&(cellState[i]==-1))&&cellSpeed[i]>=0)
                            {
                                cellSpeed[i] = -4;
                                cellTimer[i] = 0;
                            }
                        }
                        // The penalty flashes the screen, costs one point down to zero and moves
                        // to phase 1.
                        phase++;
                        flashMode = 4;
                        score--;
                        if(score<0)
                            score = 0;
                        cellWaiting = false;
                        if(host.soundOn && host.soundMode==2)
                            host.failSound.play();
                    }
                }
                // wait for the wackmoles to lowered underground
                else if(phase==1)
                {
                    // Phase 1 waits until no mole is open and none is in its hit countdown; keys
                    // are ignored in every phase except 0.
                    boolean b = true;
                    for(byte i=0; i<9; i++)
                    {
                        b = b& (!cellOpen[i])& (cellState[i]==-1);
                            if(b==false)
                                break;
                    }
                    if(b)
                        phase++;
                }
                // begin wave
                else
                {
                    if(phase==2)
                    {
                        // Cells 0, 3 and 6 form the left column, which rises first; phases 8 and
                        // 14 raise the middle and right columns, six ticks apart, at speed 12.
                        for(byte i=0; i<9; i+=3)
                        {
                            cellOpen[i] = true;
                            cellY[i] = 0;
                            cellSpeed[i] = 12;
                        }
                    }
                    if(phase==8)
                    {
                        for(byte i=1; i<9; i+=3)
                        {
                            cellOpen[i] = true;
                            cellY[i] = 0;
                            cellSpeed[i] = 12;
                        }
                    }
                    if(phase==14)
                    {
                        for(byte i=2; i<9; i+=3)
                        {
                            cellOpen[i] = true;
                            cellY[i] = 0;
                            cellSpeed[i] = 12;
                        }
                    }
                    phase++;
                    // The wave ends when all cells are closed again, which returns to normal play.
                    boolean b = true;
                    for(byte i=0; i<9; i++)
                        b &= (!cellOpen[i]);
                    if(b)
                        phase = 0;
                }

                // timeover
                if(timeLeft<0)
                {
                    // When time runs out the score decides between win and loss.
                    if(score<targetCount)
                    {
                        state = 3;
                        stateTimer = 30;
                    }
                    else
                    {
                        state = 1;
                        stateTimer = 30;
                    }
                }
            }
        }
        // Einschalten
        if(gameType==1)
        {
            if(state==0)
            {
                // act becomes true when any digit key took part this tick, and update() then
                // returns false.
                boolean act = false;
                timeLeft++;
                // Fall: erster Zustand
                if(slotState[0]==0)
                {
                    // Until bar 0's digit is pressed, nothing is timed; the first correct key
                    // scores bar 0 and starts its timing.
                    if(isKeyDown(slotTarget[0]))
                    {
                        slotState[0] = 4;
                        slotIndex = 0;
                        score++;
                        shakeCounter = 10;
                        if(host.soundOn && host.soundMode==2)
                            host.successSound.play();
                    }
                }
                else
                {
                    // Keys are only judged while the current bar has not been hit yet.
                    if(slotState[slotIndex]!=4)
                    {
                        boolean ok = false;
                        // Keys are scanned from 0 to 9. Any held wrong digit clears ok and stops
                        // the scan, even after a correct one, so a correct key only counts when no
                        // other digit is held.
                        for(byte b=0; b<10; b++)
                        {
                            if(isKeyDown(b))
                            {
                                if(b==slotTarget[slotIndex])
                                {
                                    ok = true;
                                    act = true;
                                }
                                else
                                {
                                    ok = false;
                                    act = true;
                                    break;
                                }
                            }
                        }
                        if(ok==true)
                        {
                            slotState[slotIndex] = 4;
                            act = true;
                            score++;
                            shakeCounter = 10;
                            if(host.soundOn && host.soundMode==2)
                                host.successSound.play();
                        }
                        else
                        {
                            if(act==true)
                            {
                                // A wrong key pushes slotTick past the bar's length, so this bar
                                // ends as missed on this same tick.
                                slotTick = slotLen[slotIndex]+1;
                                if(host.soundOn && host.soundMode==2)
                                    host.failSound.play();
                            }
                        }
                    }

                    if((timeLeft%1)==0)
                        slotTick++;
                    // slotTick counts the ticks of the current bar; a bar 40 pixels long stays
                    // active for 41 ticks.
                    if(slotTick>slotLen[slotIndex])
                    {
                        // A hit bar finishes as 1 and an unhit one as 2; the next bar becomes
                        // active as 3.
                        if(slotState[slotIndex]==4)
                            slotState[slotIndex] = 1;
                        else
                            slotState[slotIndex] = 2;
                        slotTick = 0;
                        slotIndex++;
                        // After the last bar the score decides between win and loss.
                        if(slotIndex==slotCount)
                        {
                            if(score>=targetCount)
                            {
                                state = 1;
                                stateTimer = 30;
                            }
                            else
                            {
                                state = 3;
                                stateTimer = 30;
                            }
                        }
                        else
                        {
                            slotState[slotIndex] = 3;
                        }
                    }
                }
                return (act?false:true);
            }
        }
    	// Verbinde die Punkte
        if(gameType==0)
        {
            if(state==0)
            {
                // A timeout loses and clears the target; keys are still read on this tick.
                timeLeft--;
                if(timeLeft<0)
                {
                    pairTarget = -1;
                    state = 3;
                    stateTimer = 30;
                }
                // Normaler Spielzustand
                if(flashMode == 0&&pairSelected==-1)
                {
                    // Digit keys 0 to 9 match pair indices, which are the labels drawn beside the
                    // right markers.
                    for(byte b=0; b<10; b++)
                    {
                        if(isKeyDown(b))
                        {
                            if(b==pairTarget)
                            {
                                pairDone[b] = true;
                                // The game is won when every pair is done; otherwise a new target
                                // is drawn from the open pairs, a loop that ends because at least
                                // one pair is open.
                                boolean win = true;
                                for(byte s=0; s<pairCount; s++)
                                    win &= pairDone[s];
                                // spiel gewonnen
                                if(win)
                                {
                                    state = 1;
                                    stateTimer = 30;
                                    pairTarget = -1;
                                }
                                else
                                {
                                    do
                                    {
                                        pairTarget = (byte)host.randomInt(pairCount);
                                    }
                                    while(pairDone[pairTarget]==true);
                                }
                                // pairSelected with spawnDelay 10 drives the line animation in
                                // render(), and no keys are taken until it has finished.
                                pairSelected = b;
                                spawnDelay = 10;
                                if(host.soundOn && host.soundMode==2)
                                    host.successSound.play();
                                return false;
                            }
                            else
                            {
                                if(host.soundOn && host.soundMode==2)
                                    host.failSound.play();
                                // A wrong key flashes the screen, costs 40 ticks and, while the
                                // flash lasts, blocks input.
                                flashMode = 4;
                                timeLeft -= 40;
                                return false;
                            }
                        }
                    }
                }
                // Welle
                else if(flashMode == 1)
                {
                    // Reihe Unverbundenes auf
                    byte[] offList = new byte[pairCount];
                    // offList collects the indices of open pairs; offMax is how many there are.
                    byte offMax = 0;
                    for(byte b=0; b<pairCount; b++)
                    {
                        if(pairDone[b]==false)
                        {
                            offList[offMax] = b;
                            offMax++;
                        }
                    }
                    // zu wenige offene Paare zum Mischen
                    if(offMax<2)
                    {
                        // With fewer than two open pairs there is nothing to shuffle.
                        return true;
                    }
                    // Wähle neues aktives Element
                    pairTarget = offList[host.randomInt(offMax)];
                    // Aufmischen
                    for(byte i=0; i<10; i++)
                    {
                        // Austausch der Farben
                        int a = offList[host.randomInt(offMax)];
                        int b = offList[host.randomInt(offMax)];
                        // All swaps draw both indices from open pairs, so done pairs keep their
                        // colours and places, and the set of rows used on each side stays the
                        // same, which keeps every marker in its own row.
                        int clr = pairColors[a];
                        pairColors[a] = pairColors[b];
                        pairColors[b] = clr;
                        // Positionen X links tauschen
                        a = offList[host.randomInt(offMax)];
                        b = offList[host.randomInt(offMax)];
                        short pos = leftX[a];
                        leftX[a] = leftX[b];
                        leftX[b] = pos;
                        // Positionen X rechts tauschen
                        a = offList[host.randomInt(offMax)];
                        b = offList[host.randomInt(offMax)];
                        pos = rightX[a];
                        rightX[a] = rightX[b];
                        rightX[b] = pos;
                        // Positionen Y links tauschen
                        a = offList[host.randomInt(offMax)];
                        b = offList[host.randomInt(offMax)];
                        pos = leftY[a];
                        leftY[a] = leftY[b];
                        leftY[b] = pos;
                        // Positionen Y rechts tauschen
                        a = offList[host.randomInt(offMax)];
                        b = offList[host.randomInt(offMax)];
                        pos = rightY[a];
                        rightY[a] = rightY[b];
                        rightY[b] = pos;
                    }
                }
            }
        }
        if(gameType==3)
        {
            if(state==0)
            {
                // Type 3 counts down until survival wins.
                timeLeft--;
                // Screen sizes are converted to the same 1/256 pixel unit as the positions.
                int screenW256 = host.screenWidth<<8;
                int screenH256 = host.screenHeight<<8;

                // neuer Stein
                spawnDelay--;
                if(spawnDelay<0)
                {
                    // The first free rock slot is found the same way as for the falling targets of
                    // type 2; with all slots busy nothing spawns.
                    boolean max = true;
                    byte rock = 0;
                    for(; rock<rockCount; rock++)
                    {
                        max &= (rockX[rock]!=-1000000);
                        if(max==false)
                            break;
                    }
                    // freie Stellen?
                    if(max==false)
                    {
                        // Horizontal speed is at least rockSpeedMax half pixels per tick. Example:
                        // rockSpeedMax 3 and a draw of 0 give 3<<7 = 384, 1.5 pixels per tick.
                        rockVx[rock] = (host.randomInt(rockSpeedMax>>1)+rockSpeedMax)<<7;
                        // The first arc starts at angle 85; after passing 180 it restarts from 0,
                        // so later bounces are full arcs.
                        rockAngle[rock] = 85;
                        // rockSpeed scales the arc height in tenths of the free height.
                        rockSpeed[rock] = (byte)(1+host.randomInt(10));
                        // A new rock enters just off the left edge.
                        rockX[rock] = -rockW;
                    }
                    // The next rock comes 70 plus a random number of ticks later.
                    spawnDelay = 70 + host.randomInt(55);
                }

                // Kollisionsbereich der Spielfigur
                int xm = scrollX+(3<<9);
                // The figure's box is trimmed by 9 pixels on the right and 6 pixels at the bottom,
                // in 1/256 pixels; its left and top edges are used as they are.
                int xM = (scrollX + figureW) - (9<<8);
                int ym = scrollY+(3<<9);
                int yM = (scrollY + figureH) - (3<<9);

                // Kollision mit der Spielfigur
                for(byte i=0; i<rockCount; i++)
                {
                    if(rockX[i]!=-1000000)
                    {
                        int right = rockX[i]+rockW;
                        int bottom = rockY[i]+rockH;
                        // Any corner of the rock inside the figure's box counts as a hit.
                        if((rockX[i]>=scrollX && rockX[i]<=xM && rockY[i]>=scrollY && rockY[i]<=yM)||(right>=scrollX && right<=xM && rockY[i]>=scrollY && rockY[i]<=yM) 
                            ||(rockX[i]>=scrollX && rockX[i]<=xM && bottom>=scrollY && bottom<=yM)|| (right>=scrollX && right<=xM && bottom>=scrollY && bottom<=yM))
                        {
                            // A hit frees the rock and loses with the fade and an 80 tick wait.
                            rockX[i] = -1000000;
                            fadeTimer = 50;
                            state = 3;
                            stateTimer = 80;
                            if(host.soundOn && host.soundMode==2)
                                host.failSound.play();
                        }
                    }
                }
                // bewege Steine
                for(byte i=0; i<rockCount; i++)
                {
                    if(rockX[i]!=-1000000)
                    {
                    	if(rockAngle[i]>180)
                    	{
                    		rockY[i] = (host.screenHeight+1 - (rockH>>8))<<8;
                    		rockAngle[i] = 0;
                    	}
                        rockX[i] += rockVx[i];
                        // The rock's height is set from the floor each tick, not accumulated:
                        // sin(angle) times the arc height, shifted down by 8. Example: height 208,
                        // header 13, 10 pixel rock and rockSpeed 5 give an arc height of 184*5/10
                        // = 92.
                        rockY[i] = (host.screenHeight-(rockH>>8)) - ((Game.sin(rockAngle[i])*(((host.screenHeight - 1 - headerHeight - (rockH>>8))*rockSpeed[i])/10))>>8) << 8;
                        // angle grows by 5 per tick, so a full bounce from 0 to 180 takes 36
                        // ticks.
                        rockAngle[i] += 5;
                        // Rocks past the right edge are freed.
                        if(rockX[i]>screenW256)
                            rockX[i] = -1000000;
                    }
                }
                // Bewegung, Grenzen und Aufprall testen
                boolean keyHeld = false;
                // The figure accelerates by 192 (0.75 pixels) per tick per key, and without a key
                // loses 192 per tick. The following check snaps any leftover below 192 to zero, so
                // it comes to a full stop.
                if(host.key10|host.key4|host.key1)
                {
                    scrollVel -= 192;
                    keyHeld = true;
                }
                if(host.key11|host.key6|host.key3)
                {
                    scrollVel += 192;
                    keyHeld = true;
                }
                if(scrollVel!=0&&keyHeld==false)
                {
                    if(scrollVel>0)
                        scrollVel -= 192;
                    else
                        scrollVel += 192;
                }
                if(scrollVel<192&&scrollVel>-192)
                    scrollVel = 0;
                scrollX = scrollX + scrollVel;
                if((scrollX)<0)
                {
                    // Hitting a side wall faster than 1024, four pixels per tick, triggers the
                    // flicker; the figure bounces back at half speed.
                    if(scrollVel>1024||scrollVel<-1024)
                        hitFlash = 4;
                    scrollX = 0;
                    scrollVel = -(scrollVel>>1);
                }
                if((scrollX + figureW)>screenW256)
                {
                    if(scrollVel>1024||scrollVel<-1024)
                        hitFlash = 4;
                    scrollX = screenW256 - figureW;
                    scrollVel = -(scrollVel>>1);
                }

                // Sprung bzw. Schaukeln
                if((host.key12|host.key1|host.key3|host.key2)&&jumping==false)
                    jumping = true;
                // scrollY is reset to the floor each step, so the jump arc is absolute. jumpStep
                // rises by 8 per step and the jump ends once it reaches 180: 23 arc steps plus one
                // landing step.
                if(jumping)
                {
                    scrollY  =  (host.screenHeight<<8)-figureH;
                    if(jumpStep>=180)
                    {
                        jumping = false;
                        jumpStep  =  0;
                        scrollY  =  (host.screenHeight<<8)-figureH;
                        angle = 0;
                    }
                    else
                    {
                        scrollY -= Game.sin(jumpStep)*(host.screenHeight>>1);
                        jumpStep += 8;
                    }
                }
                else
                {
                    // Standing still, the figure bobs by adding sin(angle)>>2 to scrollY each
                    // tick; unlike the jump, this adds to the previous position.
                    scrollY += Game.sin(angle)>>2;
                    angle += 4;
                }
                // Surviving until the timer runs out wins.
                if(timeLeft<0)
                {
                    state = 1;
                    stateTimer = 30;
                }
            }
        }
        return true;
    }

    
    /** Malt ein Zeichen aus der Zeichenquelle.
     * @param g      Grafikausgabeobjekt
     * @param index  Index des gesuchten Zeichens (10 ist der Schrägstrich)
     * @param _x     X-Koordinate
     * @param _y     Y-Koordinate
     */
    private void drawDigit(final Graphics g, final int index, int _x, int _y)
    {
        // Without a digit strip the glyph is drawn as text, index 10 as a slash.
        if(digitImage==null)
        {
            host.drawText(g, (index==10) ? "/" : String.valueOf(index), _x, _y, -1, 0, 0,0);
        }
        else
        {
            // The glyph is moved one pixel down, and the slash and the digit 1 slightly right,
            // inside the digit cell.
            _y += 1;
            if(index==10)
                _x += 1;
            else if(index==1)
                _x += 2;
            // The clip limits drawing to one digit cell. The strip is drawn index cells higher, so
            // digitHeight 10 and index 3 draw it 30 pixels up and rows 30 to 39 appear. The clip
            // is left set, and callers reset it afterwards.
            g.setClip(_x, _y, digitWidth, digitHeight);
            g.drawImage(digitImage, _x, _y-(digitHeight*index), Graphics.TOP |Graphics.LEFT);
        }
    }

    /** Malt den zeitbalken, energiebalken und die Punktanzeige. */
    private void drawHud(final Graphics g)
    {
        // y is the top of the bar being drawn; type 6 moves it down for the energy bar.
        int y = 0;
        // Type 1 has no time bar; its header background is filled in the score block below.
        if(gameType != 1)
        {
            // Hintergrund
            g.setColor(colorBg);
            g.fillRect(0, y, host.screenWidth, headerHeight);

            // Zeitbalken
            int w = (host.screenWidth * timeLeft) / timeMax;
            // The time bar shrinks with timeLeft: width 176, timeLeft 500 and timeMax 1000 give 88
            // pixels. Type 6 gives the time bar the top half of its taller header.
            int h = (gameType == 6) ? (headerHeight>>1) : headerHeight-1;
            g.setColor(colorFill);
            g.fillRect(0, y, w, h);
            // The outline is drawn twice, the second time clipped to w by h. The rectangle spans
            // columns 0 to w and rows 0 to h, so the clip keeps only its top and left edges, which
            // get the light colour.
            h--; w--;
            g.setColor(colorEdge);
            g.drawRect(0, y, w, h);
            g.setClip(0, y, w, h);
            g.setColor(colorEdge2);
            g.drawRect(0, y, w, h);

            // Übrige Energie malen , nagelspiel
            if(gameType == 6)
            {
                // The clip from the time bar is lifted before drawing the energy bar below it.
                g.setClip(0, 0, host.screenWidth, host.screenHeight);
                h++;
                // The energy bar's width follows energy over maxEnergy.
                w = (host.screenWidth * energy) / maxEnergy;
                y = y+h;

                // Below a third of the width the energy bar blinks red, switching every 8 ticks of
                // timeLeft.
                if(w<(host.screenWidth/3) && ((timeLeft&0x0f)<8))
                    g.setColor(0xee0000);
                else
                    g.setColor(colorFill2);
                g.fillRect(0, y, w, h);
                h--;
                w--;
                g.setColor(colorBorder);
                g.drawRect(0, y, w, h);
                g.setClip(0, y, w, h);
                g.setColor(colorHighlight);
                g.drawRect(0, y, w, h);
            
                // y is moved back to the top of the energy bar, one pixel under the time bar.
                y = y-(h+1);
            }
        }

        // Types 2, 1 and 5 show score and target centred as digit cells with a slash between them.
        if(gameType==2||gameType==1|| gameType==5)
        {
            if(gameType==1)
            {
                y = 0;
                g.setColor(colorBg);
                g.fillRect(0, y, host.screenWidth, headerHeight);
            }
            // w counts digit cells: score, slash and target make 3, plus one for each two-digit
            // number, so score 7 and target 12 need 4 cells.
            int w = 3;
            if(score>9)
                w++;
            if(targetCount>9)
                w++;
            
            int x = (host.screenWidth - (w * digitWidth)) >> 1;
            // Punkteanzeige
            if(score>9)
            {
                drawDigit(g, score/10, x, y);
                x+=digitWidth;
            }
            drawDigit(g, score%10, x, y);
            x+=digitWidth;
            drawDigit(g, 10, x, y);
            x+=digitWidth;
            if(targetCount>9)
            {
                drawDigit(g, targetCount/10, x, y);
                x+=digitWidth;
            }
            drawDigit(g, targetCount%10, x, y);
        }
    }

    /** Malt die Spielfigur.
     * @param g        Grafikinterface
     * @param _x       Bildschirmkoordinate
     * @param _y       Bildschirmkoordinate
     * @param offset   Horizontale Verschiebung (Wackeln)
     * @param lowerFrame Animationsbild der unteren Hälfte
     * @param b        Hinteres Bild mitzeichnen
     * @param _ox      Verschiebung des hinteren Bildes
     * @param _oy      Verschiebung des hinteren Bildes
     * @param yMax     Untere Zeichengrenze oder -1
     * @return Verwendete Verschiebung, -100000 wenn nicht gezeichnet
     */
    private int drawSprite(Graphics g, int _x, int _y, int offset, int lowerFrame, boolean b, int _ox, int _oy, int yMax)
    {
        // hitFlash counts down once per drawn sprite from 4 to -1 and then stops; fadeTimer counts
        // down from 50 to -1. Both count only while the host is in the MINIGAME state.
        boolean visible = true;

        // Nur im laufenden Spiel
        if(host.gameState==Game.MINIGAME)
        {
            // Kollisionstimer
            if(hitFlash>=0)
                hitFlash--;

            // Spieler verschwinden lassen
            if(fadeTimer!=-1)
            {
                fadeTimer--;
                // Schütteln
                if(fadeTimer>38)
                {
                    // From 50 down to 39 the figure shakes 2 pixels, switching every 4 frames.
                    if((fadeTimer&7)<4)
                        offset=-2;
                    else
                        offset=2;
                }
                else if(fadeTimer>10)
                {
                    // From 38 down to 11 the shake widens to 5 pixels and switches every 2 frames.
                    if((fadeTimer&3)<2)
                        offset=-5;
                    else
                        offset=5;
                }
                // verschwinden
                else
                {
                    // Below 11 the figure is hidden on half of the frames; when the countdown ends
                    // it stays visible again.
                    if((fadeTimer&3)<2)
                        visible = false;
                }
            }
        }

        // Nicht sichtbar malen?
        if(visible==false)
            return -100000;

        // im verlorenen Zustand das erste Animationsbild
        if(state==3&&gameType!=2)
            lowerFrame = 0;
            // Rückseite
            if(b)
                g.drawImage(frameBottomImage, (_x - ((frameBottomImage.getWidth() - frameImage.getWidth())>>1))+_ox, (_y + ((frameImage.getHeight() >> 5)*13))+_oy, Graphics.TOP |Graphics.LEFT);


            // Obere Hälfte, ggf. unten abgeschnitten
            int _max = (frameImage.getHeight() >> 2);
            // Only the lowerFrame assignment above belongs to the state test; the back image and
            // the bands below are drawn in every state. The back image is centred on the frame and
            // lowered by (height>>5)*13, 26 pixels for an 80 pixel frame.
            if(yMax!=-1)
                if(((_y+_max)>yMax))
                    _max = yMax-_y;

            if(_max>0)
            {
                // The upper body is band 0, the first quarter of the image height, cut at yMax
                // when a limit is given.
                g.setClip(_x+offset,_y,frameImage.getWidth(),_max);
                g.drawImage(frameImage, _x+offset,_y, Graphics.TOP |Graphics.LEFT);
                // Whatever remains above yMax after the upper band is the height left for the
                // lower band.
                _max = (frameImage.getHeight() >> 2);
                if(yMax!=-1)
                    if((((_max<<1)+_y)>yMax))
                        _max = yMax-_y-_max;
                if(_max>0)
                {
                    // frameImage holds four bands, each a quarter of its height. Band 0 is the
                    // upper body and is drawn by the clip above. lowerFrame 0 to 2 picks band 1 to 3
                    // for the lower body. Example: height 80 and lowerFrame 2 draw the image 40
                    // pixels up, so the clip at rows 20-39 shows image rows 60-79.
                    g.setClip(_x+offset,_y+(frameImage.getHeight()>>2),frameImage.getWidth(),_max);
                    g.drawImage(frameImage, _x+offset, (_y-(lowerFrame*(frameImage.getHeight() >> 2))), Graphics.TOP |Graphics.LEFT);
                }
            }
            // hitFlash is always -1 or more once drawing has run, so the overlay is drawn every
            // time, and its band comes from hitFlash. Values 4 and 3 show band 0, values 2 and 1
            // band 1, and 0 or -1 move the image two band heights up so nothing of it falls inside
            // the clip.
            if(hitFlash>=-1)
            {
                if(frameEndImage!=null)
                {
                    int x = _x+offset+7;
                    int y = _y+16;
                    int h = (frameEndImage.getHeight() >> 1);
                    if(yMax!=-1)
                        if(((h+y)>yMax))
                            h = yMax-y;
                    if(h>0)
                    {
                        g.setClip(x,y,frameEndImage.getWidth(),h);
                        // The overlay is placed 7 pixels right and 16 pixels below the sprite's
                        // top left corner and cut at yMax like the bands.
                        g.drawImage(frameEndImage, x, y-((frameEndImage.getHeight() >> 1)*((4-hitFlash)>>1)), Graphics.TOP |Graphics.LEFT);
                    }
                }
            }
          return offset;
    }

    /** Malt das Objekt. */
    public void render(Graphics g)
    {
        // The full-screen clip is restored because every drawing routine below leaves a clip
        // behind.
        g.setClip(0,0, host.screenWidth,host.screenHeight);
        host.drawText(g, "");

        /*
         * Hintergrundanimationen
         */
        int offset = 0;
        if(host.gameState==Game.MINIGAME)
        {
            // Flash-Effekt zeigen
            if(flashMode>0)
            {
                flashMode--;
                // flashMode is decremented first, then turned into a grey: 3 and 2 give 120 and 1
                // and 0 give 240. No game content is drawn during the flash, only the header.
                int col = (240/((flashMode>>1)+1));
                g.setColor(col+((col<<8)+(col<<16)));
                g.fillRect(0, 0, host.screenWidth, host.screenHeight);
                drawHud(g);
                return;
            }
            if(shakeCounter>=0)
            {
                // A shake starting at 21 moves the view by 1 pixel for ten frames, then by 3
                // pixels, switching every two frames, until it reaches -1.
                shakeCounter--;
                if(shakeCounter>10)
                {
                    if((shakeCounter&3)<2)
                        offset=-1;
                    else
                        offset=1;
                }
                else
                {
                    if((shakeCounter&3)<2)
                        offset=-3;
                    else
                        offset=3;
                }
            }
        }

        // Nageltreffspiel
        if(gameType==6)
        {
            g.setClip(0,headerHeight,host.screenWidth,host.screenHeight-headerHeight);
            // The obstacle's lower-body band follows hazardLevel, showing whether it is inside or
            // touching; its back image trails by the velocity, or follows the shake.
            drawSprite(g, objX>>2, objY>>2, offset, hazardLevel, true, objVelX>>3, offset!=0?offset:objVelY>>3, -1);

            g.setClip(0,headerHeight,host.screenWidth,host.screenHeight-headerHeight);
            g.drawImage(targetImage, tgtX>>2, tgtY>>2, Graphics.TOP|Graphics.LEFT);
            
            // Spielerfigur
            g.drawImage(playerImage, playerX>>2, playerY>>2, Graphics.TOP|Graphics.LEFT);
            if(meter==10)
                g.setColor(0xff00);
            else
                g.setColor(0xff0000);
            // The charge meter is a 2 pixel strip at the bottom of the player's box, filled in
            // tenths of the meter: green when full, red while charging.
            g.fillRect(playerX>>2, (playerY+playerH>>2)-2, (((playerW-4)*meter/10)>>2), 2);

            // Oberflächeninterface
            g.setClip(0, 0, host.screenWidth, host.screenHeight);
            drawHud(g);
        }
        if(gameType==2)
        {
            int n = 0;
            // The catch countdown picks the lower band: values 1 and 2 show band 3, 3 and 4 band
            // 2, other values band 1.
            if(host.gameState==Game.MINIGAME&&hazardLevel>0)
            {
                if(hazardLevel<3)
                    n = 2;
                else if(hazardLevel<5)
                    n = 1;
            }
            // The back image trails the ship's speed and moves against its sway.
            drawSprite(g, shipX>>2, shipY>>2, 0, n, true, shipVelX>>2, 4+(-(sway>>2)/3), -1);
            g.setClip(0,headerHeight,host.screenWidth,host.screenHeight-headerHeight);

            for(byte i=0; i<shotCount; i++)
            {
                if(shotX[i]!=-1000)
                {
                    int sx = (shotX[i]>>2);
                    int sy = (shotY[i]>>2);
                    int sW = (shotW>>2);
                    int sH = (shotH>>2);

                    // Targets with bit 1 clear are filled squares with a black outline; the others
                    // are crosses drawn as coloured lines over black ones.
                    if((shotKind[i] & 2)==0)
                    {
                        g.setColor(shotColors[shotKind[i]>>3]);
                        g.fillRect(sx, sy, sW, sH);
                        g.setColor(0);
                        g.drawRect(sx-1, sy-1, sW+1, sH+1);
                    }
                    else
                    {
                        sW--;sH--;
                        g.setColor(0);
                        g.drawLine(sx-1, sy,      sx+sW-2, sy+sH  );
                        g.drawLine(sx+2, sy,      sx+sW+1, sy+sH  );
                        g.drawLine(sx+2, sy+sH,   sx+sW+1, sy     );
                        g.drawLine(sx-1, sy+sH,   sx+sW-2, sy     );
                        g.drawLine(sx  , sy-1,    sx+1,    sy-1   );
                        g.drawLine(sx+sW-1, sy-1, sx+sW,   sy-1   );
                        g.drawLine(sx  , sy+sH+1, sx+1,    sy+sH+1);
                        g.drawLine(sx+sW-1, sy+sH+1, sx+sW, sy+sH+1);
                        g.setColor(shotColors[shotKind[i]>>3]);
                        g.drawLine(sx+1, sy,      sx+sW,   sy+sH  );
                        g.drawLine(sx,   sy,      sx+sW-1, sy+sH  );
                        g.drawLine(sx+1, sy+sH,   sx+sW,   sy     );
                        g.drawLine(sx,   sy+sH,   sx+sW-1, sy     );
                    }
                }
            }

            if(waveActive==1)
            {
                // Kriterientext zusammensetzen
                String s = host.getString(35);
                // Farbkriterium
                if((pattern&4)!=0)
                {
                    s+=" ";
                    switch(pattern>>3)
                    {
                        case 0: s += host.getString(36);break;
                        case 1: s += host.getString(37);break;
                        case 2: s += host.getString(38);break;
                    }
                }
                // Formkriterium
                if((pattern&1)!=0)
                {
                    s += " ";
                    if((pattern&2)==0)
                        s+=host.getString(39);
                    else
                        s+=host.getString(40);
                }
                g.setColor(colorBg);
                // The prompt box is centred vertically, two text lines tall: the criterion text
                // assembled above, then the confirmation text, each centred by the width left
                // beside it.
                int y = (host.screenHeight>>1) - ((host.messageHeight+10));
                g.fillRect(2,y,host.screenWidth-4,(host.messageHeight+10)<<1);
                y += 5;
                host.drawText(g, s, 0, y, 0, 12, 1, host.screenWidth - host.measureText(s, 0, false));
                y += (host.messageHeight+10);
                host.drawText(g, host.getString(34), 0, y, 0, 12, 1, host.screenWidth - host.measureText(host.getString(34), 0, false));
            }
            g.setClip(0,0, host.screenWidth,host.screenHeight);
            drawHud(g);
        }

        // GoB
        if(gameType==4)
        {
            g.setClip(0, headerHeight, host.screenWidth, host.screenHeight-headerHeight);
            
            // Animationsbild der Spielfigur
            int DMG = 1;
            // The anchor shows band 1 at rest and band 0 while an arm is out; the cooldown after a
            // swing and a loss override this.
            if(targetIndex!=-1)
                DMG = 0;
            if(host.gameState==Game.MINIGAME&&hazardLevel>0)
            {
                if(hazardLevel<3)
                    DMG = 2;
                else if(hazardLevel<5)
                    DMG = 1;
                else
                    DMG = 0;
            }
            if(state==3)
                DMG = 0;
            // Wackeln
            int deforM = 0;
            if(offset!=0)
                deforM = offset;
            else
                deforM = (angle%360)<180 ? -3+((angle%180)/30) : 3-((angle%180)/30);
            // The back image bobs with a third of the sway, or follows the shake.
            int oy = sway/3;
            if(offset!=0)
                oy = offset;
            else
                oy+=2;
            // drawSprite() returns the horizontal shift it used, or -100000 when the figure is
            // hidden, which suppresses the arm below.
            int shakeX = drawSprite(g, anchorX, anchorY, deforM, DMG, true, 0, oy, -1);

            // Fliegende Teile
            g.setClip(0,headerHeight,host.screenWidth,host.screenHeight-headerHeight);
            for(byte i=0; i<9; i++)
            {
                if(itemX[i]!=-1000000)
                {
                    if(objectImage==null||objectAltImage==null)
                    {
                        g.setColor(colorDebris);
                        g.fillRect(itemX[i]>>8, itemY[i]>>8, itemW, itemH);
                    }
                    else
                    {
                        g.setClip(itemX[i]>>8, itemY[i]>>8, itemW, itemH);
                        // The alternate image is drawn either at the item's place or one item
                        // height up, switching every four ticks, and the base image is then drawn
                        // over it inside the item's clip.
                        int z = ((timeLeft&07)<04) ? 1 : 0;
                        g.drawImage(objectAltImage, itemX[i]>>8, (itemY[i]>>8)-(z*itemH), Graphics.TOP |Graphics.LEFT);
                        g.drawImage(objectImage, itemX[i]>>8, itemY[i]>>8, Graphics.TOP |Graphics.LEFT);
                    }
                }
            }
            
            // Mechanik
            if(targetIndex>=0 && shakeX!=-100000)
            {
                // Maße des "Überlappungslochs"
                int dash_x = dashX;
                int dash_y = dashY;

                // Senkrechte bzw. waagrechte Bahnen erhalten eine größere Reichweite
                if(itemDx[targetIndex]==0)
                    dash_y = (dash_y*15)/10;
                else if(itemDy[targetIndex]==0)
                    dash_x = (dash_x*15)/10;
                
                // Richtungen
                int dirX = (itemDx[targetIndex]>0) ? 1 : (itemDx[targetIndex]==0) ? 0 : -1;
                // Direction signs come from the slot's movement; the arm points against the
                // movement, toward the side the item comes from. Slot 0 moves right and down, so
                // its arm reaches up and to the left.
                int dirY = (itemDy[targetIndex]>0) ? 1 : (itemDy[targetIndex]==0) ? 0 : -1;
                int orX = anchorX + 19 + shakeX;
                int orY = (anchorY+29);
                // Ende des Arms
                int enX = (orX) - ((dash_x+(anchorW>>1))*swingPhase/7)*dirX;
                int enY = (orY) - ((dash_y+(anchorH>>1))*swingPhase/7)*dirY;

                if(caught)
                {
                    // Gefangenes Teil am Arm
                    int x = enX - (itemW>>1);
                    int y = enY - (itemH>>1);
                    
                    if(objectImage==null||objectAltImage==null)
                    {
                        g.setColor(colorDebris);
                        g.fillRect(x, y, itemW, itemH);
                    }
                    else
                    {
                        g.setClip(x, y, itemW, itemH);
                        g.drawImage(objectAltImage, x, y-itemH, Graphics.TOP |Graphics.LEFT);
                        g.drawImage(objectImage, x, y, Graphics.TOP |Graphics.LEFT);
                    }
                }
                
                // Arm zeichnen
                g.setClip(0,headerHeight,host.screenWidth,host.screenHeight-headerHeight);
                
                g.setColor(0xff0000);
                g.drawLine(orX, orY, enX, enY);
                // Spitze
                g.drawLine(enX, enY, enX-(dirX),   enY-(dirY));
                // For diagonal arms the horizontal sign is dropped, so the two side lines are
                // offset only sideways and the arm looks three pixels thick.
                if(dirY!=0)
                    dirX = 0;
                g.drawLine(orX+(dirY),   orY-(dirX),   enX+(dirY),   enY-(dirX));
                g.drawLine(orX-(dirY),   orY+(dirX),   enX-(dirY),   enY+(dirX));
            }

            g.setClip(0,0,host.screenWidth,host.screenHeight);
            drawHud(g);
        }
        
        // Maulwurf
        if(gameType==5)
        {
            g.setColor(colorLines);
            // Every second row of each cell gets a line, indented at the top and bottom fifth to
            // draw a rounded hole. With gridH 29 the indent is 10, 6 and 2 pixels on rows 0, 2 and
            // 4, and 4 and 8 pixels on rows 26 and 28.
            for(int ly=0; ly<gridH; ly+=2)
            {
                int off = 0;
                if(ly<(gridH/5))
                    off = ((gridH / 5) - ly)<<1;
                else if(ly>(gridH-(gridH/5)))
                    off = (-gridH + (gridH / 5) + ly)<<1;
                for(byte i=0; i<9; i++)
                {
                    g.fillRect(cellX[i]+off, cellBaseY[i]+ly, (cellW-(off<<1)), 1);
                }
            }
            
            int n,visible;
            for(byte i=0; i<9; i++)
            {
                n = 0;
                if(cellOpen[i])
                {
                    visible = 1;
                    if(host.gameState==Game.MINIGAME)
                    {
                        if(cellState[i]!=-1)
                        {
                            // The hit countdown from 50 runs here, one step per frame; when it
                            // reaches -1 the cell is closed and the mole disappears.
                            cellState[i]--;
                            if(cellState[i]==-1)
                            {
                                cellOpen[i] = false;
                                visible = 0;
                            }
                            // The hit mole shakes like the fade in drawSprite(): 2 pixels above
                            // 38, 5 pixels above 10, then it blinks.
                            if(cellState[i]>38)
                            {
                                if((cellState[i]&7)<4)
                                    n=-2;
                                else
                                    n=2;
                            }
                            else if(cellState[i]>10)
                            {
                                if((cellState[i]&3)<2)
                                    n=-5;
                                else
                                    n=5;
                            }
                            else
                            {
                                if((cellState[i]&3)<2)
                                    visible = 0;
                            }
                        }
                    }

                    // Ausgabe
                    int cellH = (((gridH<<1)-(gridH/5)));
                    // The clip allows the mole to rise a full cell above the hole; drawSprite()
                    // additionally cuts it at the hole's lower rim so it seems to come out of the
                    // ground.
                    g.setClip(cellX[i], cellBaseY[i]-gridH, cellW, cellH);
                    // A hit mole shows band 1, one in normal play band 2, and one in a penalty
                    // phase band 3.
                    if(visible==1)
                        drawSprite(g, (cellX[i] + ((cellW-imgW)>>1)), (cellBaseY[i]+gridH-cellY[i]), n, (cellState[i]!=-1)?0:(phase==0)?1:2, true, 0, -((cellSpeed[i])/3), cellBaseY[i]+gridH-(gridH/5));
                }
            }
            g.setClip(0, 0, host.screenWidth, host.screenHeight);
            drawHud(g);
        }
        
        // Einschalten
        if(gameType==1)
        {
            int y = headerHeight + (headerHeight>>1);
            // x-Position der Ziffern
            int bar_rOut = barX + barWidth + 2;
            // Ziffernauswahl : Zeichenhöhe
            int cellH = digitHeight;

            // Alle Schalter durchlaufen
            for(int i=slotCount-1; i>=0; i--)
            {
                // Bars are drawn from the last down to the first, so the first bar in the arrays
                // sits at the bottom; yPos centres the digit on the bar.
                int yPos = y + (slotLen[i]>>1) - (cellH>>1);
                if(slotState[i]==3||slotState[i]==4)
                {
                    int x = 0;
                    // The marker slides in during the first quarter digit height of ticks and out
                    // during the last. Example: digitHeight 12, bar_rOut 32 and digitWidth 8 give
                    // x = -8 + 40*1/3 = 5 on tick 1.
                    if(slotTick<(cellH>>2))
                        x = -digitWidth + ((bar_rOut + digitWidth) * slotTick) / (cellH>>2);
                    else if(slotTick>slotLen[i]-(cellH>>2))
                        x = -digitWidth + ((bar_rOut + digitWidth) * (slotLen[i]-slotTick)) / (cellH>>2);
                    else
                        x = 0 + bar_rOut + 6;
                    // Anzeigestäbe
                    int markY = yPos + ((cellH-10)>>1);
                    g.setColor(colorMark);
                    g.drawRect(0-4, markY, x+digitWidth + 3, 4);
                    g.drawRect(0-7, markY+5, x+digitWidth + 3, 4);
                    g.setColor(0);
                    markY++;
                    g.drawRect(0-3, markY, x+digitWidth + 1, 2);
                    g.drawRect(0-6, markY+5, x+digitWidth + 1, 2);
                    g.setColor(0xf8f800);
                    markY++;
                    g.fillRect(0-2, markY, x+digitWidth, 1);
                    g.fillRect(0-5, markY+5, x+digitWidth, 1);
                    // rest des Ziels malen
                    g.setColor(colorEmpty);
                    // The active bar fills from the bottom as slotTick grows, red while it is
                    // still unhit and green once hit.
                    g.fillRect(barX, y, barWidth, slotLen[i] - slotTick);
                    if(slotState[i]==3)
                        g.setColor(colorBad);
                    else
                        g.setColor(colorOk);
                    g.fillRect(barX, (y + slotLen[i]) - slotTick, barWidth, slotTick);
                }
                else if(slotState[i]==0)
                {
                    g.setColor(colorEmpty);
                    g.fillRect(barX, y, barWidth, slotLen[i]);
                }
                else if(slotState[i]==1)
                {
                    g.setColor(colorOk);
                    g.fillRect(barX, y, barWidth, slotLen[i]);
                }
                else if(slotState[i]==2)
                {
                    g.setColor(colorBad);
                    g.fillRect(barX, y, barWidth, slotLen[i]);
                }
                g.setColor(colorGrid);
                g.drawRect(barX, y, barWidth-1, slotLen[i]-1);
                drawDigit(g, slotTarget[i], bar_rOut, yPos);
                g.setClip(0, 0, host.screenWidth, host.screenHeight);
                // Bars are stacked with a 2 pixel gap, the same gap reserved when the lengths were
                // shared out in start().
                y = y + slotLen[i] + 2;
            }
            // Spielfigur mit Glocke
            if(frameBottomImage!=null)
            {
                // The figure stands at the bottom right, positioned so its back image lines up
                // with the right edge.
                int bellX = (host.screenWidth - frameBottomImage.getWidth() - 1) + ((frameBottomImage.getWidth()-frameImage.getWidth())>>1);
             	int bellY = (host.screenHeight - frameBottomImage.getHeight()) - ((frameImage.getHeight() >> 5)*13);
             	int swingM = 0;
             	int swingSpeed = 0;
             	// After a hit the bell swings faster and wider: angle grows by 36 per frame
             	// instead of 4, with a smaller shift of the sine.
             	if(shakeCounter>0)
             	{
             		swingM = 5;
             		swingSpeed = 36;
             	}
             	else
             	{
             		swingM = 6;
             		swingSpeed = 4;
             	}
             	bellY-=4;
             	
             	if(host.gameState==Game.MINIGAME)
             	{
             		if(state==0)
                        angle += swingSpeed;
             		sway = Game.sin(angle)>>swingM;
             		bellY += sway;
             	}
                boolean ringing = false;
                // The bell rings while a bar is active or while the game waits for the first key;
                // slotIndex equals slotCount after the last bar, which skips the check.
                if(slotIndex<slotCount)
                {
                    if(slotState[slotIndex]==3 || slotState[0]==0)
                        ringing = true;
                }
                if(ringing)
                {
                      // The speech bubble is built from bellImage tiles one quarter of its height
                      // square; dingX is the number of middle tiles needed to cover the text, plus
                      // one.
                      int bw = bellImage.getHeight()>>2;
                      String dingDing = "DING-DING!";
                      int tw = host.measureText(dingDing, -1, true);
                      int dingX = tw/bw;
                      dingX++;
                      int x = (host.screenWidth - (dingX+2)*bw)-1;
                      int yU = bellY-bellImage.getHeight();

                      // The bubble is drawn as a left cap, a right cap and dingX middle tiles,
                      // each as two clipped pieces of the bell image; a final tile points at the
                      // figure.
                      g.setClip(x, yU, bw, (bw<<1));
                      g.drawImage(bellImage, x, yU, Graphics.TOP |Graphics.LEFT);
                      g.setClip(x, yU+(bw<<1), bw, (bw<<1));
                      g.drawImage(bellImage, x, yU+(bw), Graphics.TOP |Graphics.LEFT);
                      x += (dingX+1)*bw;
                      g.setClip(x, yU, bw, (bw<<1));
                      g.drawImage(bellImage, x-(bw<<1), yU, Graphics.TOP |Graphics.LEFT);
                      g.setClip(x, yU+(bw<<1), bw, (bw<<1));
                      g.drawImage(bellImage, x-(bw<<1), yU+(bw), Graphics.TOP |Graphics.LEFT);
                      x -= dingX*bw;
                      for(byte b=0; b<dingX; b++)
                      {
                          g.setClip(x+b*bw, yU, bw, (bw<<1));
                          g.drawImage(bellImage, (x+b*bw)-bw, yU, Graphics.TOP |Graphics.LEFT);
                          g.setClip(x+b*bw, yU+(bw<<1), bw, (bw<<1));
                          g.drawImage(bellImage, (x+b*bw)-bw, yU+(bw), Graphics.TOP |Graphics.LEFT);
                      }

                      g.setClip(bellX-bw, yU+(bw<<2), bw, bw);
                      g.drawImage(bellImage, bellX-(bw<<1), yU+(bw), Graphics.TOP |Graphics.LEFT);

                      // The bubble's two lines are the ringing text and the digit to press, each
                      // centred in the space of the middle tiles.
                      host.drawText(g, dingDing, x, yU+bw+((bw-host.fontHeight)>>1), -1, 0, 1, ((dingX*bw)-tw));
                      host.drawText(g, ""+String.valueOf(slotTarget[slotIndex])+"!", x, yU+bw+bw+((bw-host.fontHeight)>>1), -1, 0, 1, ((dingX*bw)-host.measureText(""+String.valueOf(slotTarget[slotIndex])+"!", -1, true)));
                }

                 // Wackeln nach einem Treffer
                 int deforM = 0;
                 if(shakeCounter>0)
                	 deforM = (angle%360)<180 ? -6+((angle%180)/15) : 6-((angle%180)/15);
                g.setClip(0, 0, host.screenWidth, host.screenHeight);
                // The figure shows band 0 while ringing and band 1 otherwise, and wobbles after a
                // hit.
                drawSprite(g, bellX, bellY, deforM, ringing?0:1, true, 0, -(sway>>1)+3, -1);
            }
            g.setClip(0, 0, host.screenWidth, host.screenHeight);
            drawHud(g);
        }
        
        // ConnectTheDots (Kuscheln)
        if(gameType==0)
        {
            for(byte i=0; i<pairCount; i++)
            {
                // Ist der Zusammenhang schon erledigt?
                if(pairDone[i]==true)
                {
                    // Ist jetzt gedrückt worden?
                    if(pairSelected==i)
                    {
                        // The line of a just-connected pair is revealed from left to right over
                        // ten frames by widening the clip.
                        g.setClip(leftX[i]+pairW, 0, (rightX[i]-leftX[i]-pairW)*(10-spawnDelay)/10, host.screenHeight);
                        if(spawnDelay>1)
                        {
                            // The line fades in from grey: spawnDelay 10 gives 255/5 = 51, 4 gives
                            // 127, 2 gives 255, and from 1 on it takes the pair's colour.
                            int c = 255 / (spawnDelay >> 1);
                            g.setColor((c<<16)+(c<<8)+c);
                        }
                        else
                            g.setColor(pairColors[i]);
                    }
                    // Bereits grafisch akzeptiert
                    else
                    {
                        g.setColor(pairColors[i]);
                    }
                    g.drawLine(leftX[i]+pairW, leftY[i]+(pairH>>1), rightX[i], rightY[i]+(pairH>>1));
                    if(pairSelected==i)
                    {
                        // spawnDelay only counts down while the host is in the MINIGAME state; at
                        // 0 the animation ends and input resumes in update().
                        if(host.gameState==Game.MINIGAME)
                            spawnDelay--;
                        if(spawnDelay==0)
                            pairSelected = -1;
                        g.setClip(0, 0, host.screenWidth, host.screenHeight);
                    }
                }
            }

            for(byte i=0; i<pairCount; i++)
            {
                // Spielfelder malen
                g.setColor(pairColors[i]);
                // Both markers of a pair share its colour, and the digit label beside the right
                // marker is the key that connects it.
                g.fillRect(leftX[i], leftY[i], pairW, pairH);
                g.fillRect(rightX[i], rightY[i], pairW, pairH);
                g.setColor(0);
                g.drawRect(leftX[i],  leftY[i],  pairW-1, pairH-1);
                g.drawRect(rightX[i], rightY[i], pairW-1, pairH-1);
                drawDigit(g, i, rightX[i] + pairW + 1, rightY[i]+ ((pairH-digitHeight)>>1));
                g.setClip(0, 0, host.screenWidth, host.screenHeight);
                // Auswahlmarkierung
                if(i==pairTarget&&pairSelected==-1)
                {
                    // Das Auswahlkästchen ist nur in Abständen sichtbar
                    int n = timeLeft%8;
                    // The target's frame blinks on timeLeft: a dark frame on 6 of every 8 ticks
                    // and a white outer frame on 3 of them.
                    if(n<6)
                    {
                        g.setColor(0x404040);
                        g.drawRect(leftX[i]-1, leftY[i]-1, pairW+1, pairH+1);
                    }
                    if(n<3)
                    {
                        g.setColor(0xffffff);
                        g.drawRect(leftX[i]-2, leftY[i]-2, pairW+3, pairH+3);
                    }
                }
            }
            drawHud(g);
        }

        // Hindernislauf
        if(gameType==3)
        {
        	// The runner is drawn without its back image.
        	drawSprite(g, scrollX>>8, scrollY>>8, 0, 1, false, 0, 0, -1);
            g.setClip(0, 0, host.screenWidth, host.screenHeight);
        	// Steine
            g.setColor(colorDebris);
            // Free rocks keep x -1000000, which is -3907 pixels after the shift, so drawing them
            // falls far outside the screen.
            for(byte i=0; i<rockCount; i++)
                if(rockImage==null)
                    g.fillRect(rockX[i]>>8, rockY[i]>>8, rockW>>8, rockH>>8);
                else
                    g.drawImage(rockImage, rockX[i]>>8, rockY[i]>>8, Graphics.TOP|Graphics.LEFT);
            drawHud(g);
        }
    }
}
