import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  private boolean soundPaused = false;
  private static Image helpBackImage;
  private static String[] resourceNames;
  public static Screen2[] sprites;
  public static Screen2 currentScreen;
  static Actor2[] frames;
  static byte[] buffer;
  static int[] entryOffsets;
  static short[] entryParams;
  private static int entryCount;
  static Actor[] actors;
  static short[] actorParams;
  static int frameCounter;
  static int tickCounter;
  private static int groupCount;
  private static short[] groupIds;
  private static byte[] groupSizes;
  private static short[][] groupFrames;
  static byte[][][] frameParts;
  static int viewX;
  static int viewY;
  static int CurLevel;
  static int stageWidth;
  private static int poolSize;
  static int[] levels;
  private static int levelIndex;
  private static short[] recordScores;
  static int roundTime;
  static int stageLevel;
  static Actor focusActor;
  private Image bgImage;
  public static int screenWidth;
  private Image barFillImage;
  private Image barBackImage;
  private Image barEndImage;
  private int barWidth;
  private Image smallBarImage;
  private int smallBarWidth;
  private Image bottomBarImage;
  private int bottomBarWidth;
  private static Image[] hudImages;
  private Image num3Image;
  private Image comboDigitsImage;
  static Image bsxImage;
  static Image bsxImageB;
  private static Image bannerImage;
  private Image killImage;
  private int killImageHalfWidth;
  private int killImageHeight;
  private Image cropImage;
  static int roundCount;
  static int charIndexA;
  static int charIndexB;
  static boolean frameReady;
  static int menuIndex;
  static boolean[] slotUsed;
  static int scoreA;
  static int scoreB;
  static int hitCount;
  static boolean roundOver;
  static boolean gameOver;
  static short[][] pathTable;
  static int trainingStage;
  static boolean FightMode;
  static int animRightBar;
  private static Actor lastActor;
  static short[][] spawnTable;
  static int spriteStride;
  private static int loadStep;
  static int frameStep;
  private static int lastScene;
  private static Image[] bgImages;
  private static int heldMask;
  private static int pressedMask;
  private static int releasedMask;
  private static int prevKeys;
  private static int heldKeys;
  private static int quickTapKeys;
  private static int pendingKeys;
  private static int tapTimer;
  private static int keyState;
  private static int[] keyQueue;
  private static int queueTail;
  private static int queueHead;
  private static byte[] levelOffsets;
  private static int levelCount;
  public static String[] stringTable;
  private static byte[] keyFlags;
  static byte[][][] animations;
  private static byte[][][] digitFrames;
  private static DataInputStream resourceStream;
  static int hintIndex;
  private static Image frameImage;

  private static boolean isReady() {
    if (hasFlag(16)) {
      return true;
    }
    return !hasFlag(16);
  }

  /**
   * lastScene records the scene to come back to. Under flag 16 a fresh press goes to 77, and a
   * press held by Actor.Companion goes to 78.
   */
  private static void handleMenuInput() {
    if (isKeyJustPressed(131072) && !hasFlag(16)) {
      stopMusic();
      lastScene = frameStep;
      setScene(11);
    }
    if (hasFlag(16)) {
      if (isKeyJustPressed(131072)) {
        stopMusic();
        lastScene = frameStep;
        setScene(77);
      } else if (isHeld(Actor.Companion, 131072)) {
        stopMusic();
        lastScene = frameStep;
        setScene(78);
      }
    }
  }

  private static void loadResourceStep() {
    try {
      // Each step runs only at an even hintIndex and leaves it odd, and this method never moves it
      // from odd to even. resourceStream stays open from step 6 until step 10 closes it.
      if (hintIndex == 6) {
        keyFlags = new byte[entryCount = (resourceStream = new DataInputStream("/a.bin".getClass().getResourceAsStream("/a.bin"))).readUnsignedShort()];
        Actor2.keys = new long[entryCount];
        for (int i = 0; i < entryCount; i++) {
          keyFlags[i] = resourceStream.readByte();
          Actor2.keys[i] = resourceStream.readLong();
        }
        frames = new Actor2[entryCount];
        Actor2.indexTable = new int[entryCount];
        hintIndex = 7;
      } else if (hintIndex == 8) {
        // A set high bit means the low 7 bits index an earlier entry to share. For example, flag
        // 0x83 reuses frames[3], which must already be filled, so it can point only backwards and
        // below 128.
        for (int i = 0; i < entryCount; i++) {
          // A set high bit marks an entry that shares the frame of an earlier one
          if ((keyFlags[i] & 128) != 0) {
            frames[i] = frames[keyFlags[i] & 127];
            Actor2.indexTable[i] = resourceStream.readInt();
          } else {
            resourceStream.readUnsignedShort();
            Actor2 a2 = new Actor2();
            frames[i] = a2;
            a2.readFrom(resourceStream);
            Actor2.indexTable[i] = a2.indexData;
          }
        }
        hintIndex = 9;
      } else if (hintIndex == 10) {
        resourceStream.close();
        resourceStream = null;
        loadStrings();
        hintIndex = 11;
      } else if (hintIndex == 12) {
        loadAnimations("/menufont.bin");
        hintIndex = 13;
      } else if (hintIndex == 14) {
        hintIndex = 15;
      } else if (hintIndex == 16) {
        hintIndex = 17;
      }
    } catch (Exception e1) {
      logException("CGame LoadingLogoRes", e1);
    }
  }

  static void releaseBackgroundImages() {
    if (bgImages != null) {
      // Assumes exactly three background images.
      for (int i = 0; i < 3; i++) {
        bgImages[i] = null;
      }
      bgImages = null;
    }
  }

  static void clearKeyMasks() {
    pressedMask = 0;
    heldMask = 0;
    releasedMask = 0;
  }

  static void addPressedMask(int mask) {
    pressedMask |= mask;
  }

  static void addHeldMask(int mask) {
    heldMask |= mask;
  }

  static void addReleasedMask(int mask) {
    releasedMask |= mask;
  }

  /**
   * For Actor.Player this reads the device keys as last seen by updateKeyState. For any other
   * actor it reads the masks built with the add*Mask methods. All three queries return false while
   * frameReady is set.
   */
  static boolean wasPressed(Actor a, int k) {
    if (frameReady) {
      return false;
    }
    if (a == Actor.Player) {
      if ((quickTapKeys & k) != 0) {
        return true;
      }
      return false;
    }
    if ((pressedMask & k) != 0) {
      return true;
    }
    return false;
  }

  static boolean isHeld(Actor a, int k) {
    if (frameReady) {
      return false;
    }
    if (a == Actor.Player) {
      if ((heldKeys & k) != 0) {
        return true;
      }
      return false;
    }
    if ((heldMask & k) != 0) {
      return true;
    }
    return false;
  }

  static boolean wasReleased(Actor a, int k) {
    if (frameReady) {
      return false;
    }
    // For the player this tests prevKeys, which holds the keys down as of the last update.
    if (a == Actor.Player) {
      if ((prevKeys & k) != 0) {
        return true;
      }
      return false;
    }
    if ((releasedMask & k) != 0) {
      return true;
    }
    return false;
  }

  private static void resetKeyState() {
    prevKeys = 0;
    heldKeys = 0;
    quickTapKeys = 0;
    pendingKeys = 0;
    tapTimer = 0;
    keyState = 0;
    for (int i = 0; i < 6; i++) {
      keyQueue[i] = 0;
    }
    queueHead = 0;
    queueTail = 0;
  }

  /**
   * Six-slot ring buffer with one slot always left free, so that head == tail means empty. It
   * holds at most 5 pending states, and when it is full the new state is dropped and false is
   * returned.
   */
  private static boolean enqueueKey(int k) {
    if (((queueTail + 1) % 6) == queueHead) {
      return false;
    }
    keyQueue[queueTail] = k;
    queueTail = (queueTail + 1) % 6;
    return true;
  }

  /**
   * Consumes at most one queued key state per call and falls back to the live keyState once the
   * queue is empty, so a press and release that both land between two updates are still seen one
   * after the other. Despite its name, heldKeys gets only the bits that went from up to down since
   * the previous update, while prevKeys keeps the full current state.
   */
  private static void updateKeyState() {
    int cur = (queueTail == queueHead) ? keyState : keyQueue[queueHead];
    if (queueTail != queueHead) {
      queueHead = (queueHead + 1) % 6;
    }
    heldKeys = ~prevKeys & cur;
    prevKeys = cur;
    tapTimer++;
    if (heldKeys != 0) {
      // The same key pressed again within a few updates counts as a double tap
      if (pendingKeys != 0 && tapTimer < 4 && pendingKeys == heldKeys) {
        quickTapKeys = heldKeys;
        pendingKeys = 0;
      } else {
        tapTimer = 0;
        quickTapKeys = 0;
        pendingKeys = heldKeys;
      }
    } else {
      if (quickTapKeys != 0) {
        quickTapKeys = 0;
      }
    }
  }

  private static boolean anyKeyJustPressed() {
    if (heldKeys != 0) {
      return true;
    }
    return false;
  }

  static boolean isKeyJustPressed(int k) {
    if ((heldKeys & k) != 0) {
      return true;
    }
    return false;
  }

  protected final void keyPressed(int keyCode) {
    // While sound is paused, every key except '#' is dropped without being queued, and '#' itself
    // is not queued either. Scenes 10 and 11 resume no music.
    if (soundPaused) {
      // '#' resumes the music that fits the current scene
      if (keyCode == 35) {
        soundPaused = false;
        if (frameStep == 52) {
          Music(0, -1);
        } else if (frameStep == 7 || frameStep == 95) {
          Music(1, -1);
        } else if (frameStep != 10 && frameStep != 11) {
          if (hasFlag(4)) {
            Music(4 + charIndexB, -1);
          } else if (hasFlag(1) || hasFlag(32) || hasFlag(8)) {
            Music(4 + charIndexA, -1);
          }
        }
      }
      return;
    }
    int k = keyCodeToMask(keyCode);
    // Queues the whole key state after this press, not just the one key, so updateKeyState can
    // diff it against the previous state.
    enqueueKey(keyState |= k);
  }

  protected final void keyReleased(final int keyCode) {
    enqueueKey(keyState &= ~keyCodeToMask(keyCode));
  }

  /**
   * Clearing the key state first discards queued presses. In scenes 1 and 9 a tap anywhere acts as
   * key -7. Elsewhere only the 40x20 corners at the bottom of a 240x320 screen act as keys -6 and
   * -7.
   */
  public final void pointerPressed(int x, int y) {
    resetKeyState();
    if (frameStep == 1 || frameStep == 9) {
      keyPressed(-7);
    } else if (x > 0 && x < 40 && y > 300 && y < 320) {
      keyPressed(-6);
    } else if (x > 200 && x < 240 && y > 300 && y < 320) {
      keyPressed(-7);
    }
  }

  public final void pointerReleased(int x, int y) {
    keyReleased(0);
  }

  /**
   * Pairs of codes share one mask, so either key of a pair works. Digits 0-9 map to 16 through
   * 8192, one bit each, and unknown codes give 0.
   */
  private static int keyCodeToMask(int kc) {
    switch (kc) {
      case -22:
      case -7:
      case 22:
        return 131072;
      case -21:
      case -6:
      case 21:
        return 65536;
      case -5:
      case 20:
        return 1048576;
      case -4:
      case 5:
        return 8;
      case -3:
      case 2:
        return 4;
      case -2:
      case 6:
        return 2;
      case -1:
      case 1:
        return 1;
      case 35:
        return 32768;
      case 42:
        return 16384;
      case 48:
        return 16;
      case 49:
        return 32;
      case 50:
        return 64;
      case 51:
        return 128;
      case 52:
        return 256;
      case 53:
        return 512;
      case 54:
        return 1024;
      case 55:
        return 2048;
      case 56:
        return 4096;
      case 57:
        return 8192;
    }
    return 0;
  }

  /**
   * The level buffer starts with a 2-byte entry count. Each entry has a 6-byte header whose first
   * 2 bytes give the length of the data after it. A 4-byte value at +4 is kept truncated to a
   * short, and four shorts at +14..+21 go to entryParams, four slots per entry.
   */
  private static void initEntryTable() {
    int off = 0;

    poolSize = readNumberAt(buffer, off, 2);
    off += 2;

    entryOffsets = new int[poolSize];
    entryParams = new short[poolSize << 2];
    levels = new int[poolSize];

    for (int i = 0; i < poolSize; ++i) {
      entryOffsets[i] = off;

      levels[i] = (short) readNumberAt(buffer, off + 4, 4);

      entryParams[i * 4 + 0] = (short) readNumberAt(buffer, off + 14, 2);
      entryParams[i * 4 + 1] = (short) readNumberAt(buffer, off + 16, 2);
      entryParams[i * 4 + 2] = (short) readNumberAt(buffer, off + 18, 2);
      entryParams[i * 4 + 3] = (short) readNumberAt(buffer, off + 20, 2);

      int len = readNumberAt(buffer, off, 2);

      off += 6;
      off += len;
    }

    // After the entries come the groups: a count byte, then for each group a 2-byte id, a frame
    // count byte, and for each frame a 2-byte id, a part count byte and 8 bytes per part. For
    // example, 3 parts copy 24 bytes.
    groupCount = buffer[off++];
    // With no groups the group arrays are left as they were.
    if (groupCount == 0) {
      return;
    }

    groupIds = new short[groupCount];
    groupSizes = new byte[groupCount];
    groupFrames = new short[groupCount][];
    frameParts = new byte[groupCount][][];

    for (int g = 0; g < groupCount; ++g) {
      groupIds[g] = readShortAt(buffer, off);
      off += 2;

      groupSizes[g] = buffer[off++];
      groupFrames[g] = new short[groupSizes[g]];
      frameParts[g] = new byte[groupSizes[g]][];

      for (int f = 0; f < groupSizes[g]; ++f) {
        groupFrames[g][f] = readShortAt(buffer, off);
        off += 2;

        int parts = buffer[off++];

        frameParts[g][f] = new byte[parts << 3];

        System.arraycopy(
            buffer,
            off,
            frameParts[g][f],
            0,
            frameParts[g][f].length
        );

        off += frameParts[g][f].length;
      }
    }
  }

  /**
   * Big-endian signed 16-bit value, with the sign taken from the high byte. For example, 0x01 0x2C
   * gives 300 and 0xFF 0xFE gives -2.
   */
  private static short readShortAt(byte[] a, int i) {
    return (short) ((a[i] << 8) + (a[i + 1] & 0xFF));
  }

  private static void loadStrings() {
    try {
      DataInputStream in;
      int count;
      stringTable = new String[count = (in = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"))).readUnsignedShort()];
      for (int i = 0; i < count; i++) {
        stringTable[i] = in.readUTF();
      }
      in.close();
      Actor.LoadLevelRes();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Does one loading step per call and returns loadStep, which can be used to show progress.
   */
  private int advanceLoading() {
    try {
      if (loadStep < 1) {
        if (hasFlag(8) || hasFlag(32)) {
          levelIndex = charIndexA;
        } else {
          levelIndex = charIndexB;
        }
        loadStep = 1;
      } else if (loadStep < 2) {
        loadAnimations("/gamefont.bin");
        releaseResources(true);
        loadStep = 2;
      } else if (loadStep < 3) {
        try {
          bgImage = Image.createImage("/bg_" + (levelIndex + 1) + ".img");
        } catch (IOException ignored) {
        }
        screenWidth = bgImage.getWidth();
        bgImage.getHeight();
        loadStep = 3;
      } else if (loadStep < 3 + sprites.length) {
        int index = loadStep - 3;
        if (Actor.isEnemyKind(index)) {
          loadSprite(index, true);
        } else if (hasSlot(index)) {
          loadSprite(index, true);
        } else if (index == 19 || index == 17 || index == 22 || index == 24) {
          loadSprite(index, true);
        } else if (index == 16 && hasFlag(1)) {
          loadSprite(index, true);
        } else if (hasFlag(8) || hasFlag(32)) {
          loadSprite(index, false);
        } else {
          loadSprite(index, false);
        }
        loadStep++;
      } else if (loadStep < 68) {
        if (charIndexA == charIndexB) {
          currentScreen = new Screen2();
          currentScreen.load(resourceNames[charIndexA]);
          currentScreen.setOffset(1, 0);
          currentScreen.start();
        }
        loadStep = 68;
      } else if (loadStep == 68) {
        try {
          barFillImage = Image.createImage("/Hp01.img");
          barBackImage = Image.createImage("/Hp02.img");
          barEndImage = Image.createImage("/Hp03.img");
          barWidth = barBackImage.getWidth();
          smallBarImage = Image.createImage("/Sp.img");
          smallBarWidth = smallBarImage.getWidth();
          bottomBarImage = Image.createImage("/Tp.img");
          bottomBarWidth = bottomBarImage.getWidth();
          cropImage = Image.createImage("/Tp1.img");
          hudImages[0] = Image.createImage("/Num01.img");
          hudImages[1] = Image.createImage("/Num02.img");
          num3Image = Image.createImage("/Num03.img");
          comboDigitsImage = Image.createImage("/Num04.img");

          String[] bsxPaths;
          // Indexed by charIndexA, so character indices must be 0..5.
          bsxImage = Image.createImage((bsxPaths = new String[]{"/bsx404.img", "/bsx204.img", "/bsx304.img", "/bsx504.img", "/bsx604.img", "/bsx104.img"})[charIndexA]);
          // Modes 8 and 32 use only character A, so the second portrait is loaded only outside
          // them.
          if (!hasFlag(8) && !hasFlag(32)) {
            bsxImageB = Image.createImage(bsxPaths[charIndexB]);
          }
          bannerImage = Image.createImage("/menu.img");
          killImage = Image.createImage("/Killimg.img");
          killImageHalfWidth = killImage.getWidth() >> 1;
          killImageHeight = killImage.getHeight();
        } catch (IOException ignored) {
        }
        loadStep = 69;
      } else if (loadStep == 69) {
        loadStep = 70;
      } else if (loadStep == 70) {
        loadStep = 71;
      } else if (loadStep == 71) {
        int level = levelIndex;
        DataInputStream in;
        // c.bin starts with a count and then that many 4-byte end offsets. Level n spans from
        // end(n-1), or 0 for level 0, up to end(n). For example, with ends 100 and 250, level 1
        // skips 100 bytes and reads 150.
        levelOffsets = new byte[(levelCount = (in = new DataInputStream("/c.bin".getClass().getResourceAsStream("/c.bin"))).readUnsignedShort()) << 2];
        in.readFully(levelOffsets, 0, levelCount << 2);
        int start = 0;
        if (level > 0) {
          start = readNumberAt(levelOffsets, level - 1 << 2, 4);
        }
        in.skip(start);
        DataInputStream levelIn = in;
        level = levelIndex;
        start = 0;
        if (level > 0) {
          start = readNumberAt(levelOffsets, level - 1 << 2, 4);
        }
        int end;
        buffer = new byte[(end = readNumberAt(levelOffsets, level << 2, 4)) - start];
        levelIn.readFully(buffer, 0, end - start);
        levelIn.close();
        System.gc();
        loadStep = 72;
      } else if (loadStep == 72) {
        loadStep = 73;
      } else if (loadStep == 73) {
        loadStep = 80;
      } else if (loadStep == 80) {
        loadStep = 90;
      } else if (loadStep == 90) {
        loadStep++;
      } else if (loadStep < 99) {
        loadStep++;
      } else if (loadStep == 99) {
        initEntryTable();
        // Must come after initEntryTable, which sets poolSize.
        recordScores = new short[poolSize];
        resetAll();
        loadStep++;
      } else if (loadStep == 100) {
        Actor.LoadLevelNavigation();
        initBattle();
        initBars();
        loadSprite(34, true);
        // Valid only after loadSprite(34, ...) on the line above.
        frames[34].screen = sprites[34];
        startCurtain();
        if (hasFlag(1)) {
          helpBackImage = loadImage("/helpTrainingBack.img");
          stageLevel = 0;
          frames[16].screen = sprites[16];
          animRightBar = 0;
          addFlag(2);
          FightMode = false;
          short[] spawn = spawnTable[animRightBar + charIndexA * spriteStride];
          lastActor = Actor.spawnActor(16, spawn[2], 0, 30720, false);
          Actor.hpTable[4] = (short) Actor.maxHp;
          Actor.hpTable[5] = (short) Actor.maxHp;
        }
        if (hasFlag(4)) {
          // Stages 0-1, 2-3 and 4-5 give stageLevel 0, 1, 2 with enemyLevel 2, 1, 0. Any other
          // stage leaves both unchanged.
          switch (trainingStage) {
            case 0:
              stageLevel = 0;
              Actor.enemyLevel = 2;
              break;
            case 1:
              stageLevel = 0;
              Actor.enemyLevel = 2;
              break;
            case 2:
              stageLevel = 1;
              Actor.enemyLevel = 1;
              break;
            case 3:
              stageLevel = 1;
              Actor.enemyLevel = 1;
              break;
            case 4:
              stageLevel = 2;
              Actor.enemyLevel = 0;
              break;
            case 5:
              stageLevel = 2;
              Actor.enemyLevel = 0;
              break;
          }
        } else if (hasFlag(512)) {
          stageLevel = 2;
          Actor.enemyLevel = 0;
        }
        if (hasFlag(128)) {
          Actor.hpTable[4] = (short) Actor.maxHp;
          Actor.hpTable[5] = (short) Actor.maxHp;
        }
        update();
        if (hasFlag(1)) {
          Music(4 + charIndexA, -1);
          setScene(10);
        } else if (hasFlag(8)) {
          // The shift applies to the sum, so CurLevel 0 gives 30720, the same value used for the
          // training spawn.
          Actor.spawnActor(17, 6, 120 + CurLevel << 8, 38400, false);
          Actor.spawnActor(38, 0, 0, 0, false);
          Music(4 + charIndexA, -1);
          setScene(64);
        } else if (hasFlag(32)) {
          Actor.spawnActor(17, 6, 120 + CurLevel << 8, 38400, false);
          Actor.spawnActor(38, 1, 0, 0, false);
          Music(4 + charIndexA, -1);
          setScene(64);
        } else if (hasFlag(4)) {
          frameImage = loadImage("/rezhan.img");
          setScene(99);
        } else {
          setScene(61);
        }
      }
      System.gc();
    } catch (Exception e) {
      logException("CGame LoadLevel", e);
    }
    return loadStep;
  }

  private static void loadAnimations(String resourcePath) {
    try {
      // Dropping the old set first lets it be collected before the new arrays are allocated. On an
      // IOException the set is left null or partly filled.
      animations = null;
      final String path = resourcePath;
      DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
      final int count = in.readShort();
      animations = new byte[count][][];

      for (int i = 0; i < count; i++) {
        final int frameCount = in.readByte();
        // Each frame is 18 bytes, one 12x12 glyph at one bit per pixel.
        animations[i] = new byte[frameCount][18];

        for (int j = 0; j < frameCount; j++) {
          in.read(animations[i][j], 0, 18);
        }
      }
    } catch (IOException ignored) {
    }
  }

  /**
   * Expects a non-negative value, because each character is parsed as a digit used to index
   * digitFrames. Digits are 12 px apart, and the return value is the x just past the last digit.
   */
  static int drawNumber(int no, Graphics g, int curX, int curY, int animType) {
    int offsetX = curX;
    final String value = Integer.valueOf(no).toString();
    for (int i = 0; i < value.length(); ++i) {
      int digit = Integer.parseInt(value.substring(i, i + 1));
      drawSpriteGrid(digitFrames[0 + digit], g, offsetX, curY, -1, 0, animType);
      offsetX += 12;
    }
    return offsetX;
  }

  /**
   * Align 0 places glyphs 12 px apart and starts a new line 15 px lower when the next glyph would
   * pass width. A width of -1 never wraps. Align 2 centres rows of width/12 glyphs on x and then
   * centres the leftover glyphs. For example, width 60 and 12 glyphs give 2 full rows and 2 glyphs
   * starting at x-12. Other align values draw nothing. Returns the y of the last row.
   */
  static int drawSpriteGrid(byte[][] as, Graphics g, int x, int y, int width, int align, int animType) {
    int px = x;
    int py = y;
    int lineStart = px;
    int rowHeight = 12;

    if (align == 0) {
      for (int i = 0; i < as.length; i++) {
        drawSprite(as[i], g, px, py, animType);
        px += rowHeight;
        if (px - lineStart + rowHeight > width && width != -1) {
          py += 15;
          px = lineStart;
        }
      }
    } else if (align == 2) {
      int colCount = width / rowHeight;
      int rows = as.length / colCount;
      int remainder = as.length % colCount;

      int row = 0;
      int rowStartX = x - (width >> 1);

      for (int r = 0; r < rows; r++) {
        int col = 0;
        int curX = rowStartX;
        for (col = 0; col < colCount; col++) {
          int idx = col + row * colCount;
          drawSprite(as[idx], g, curX, py, animType);
          curX += rowHeight;
        }
        py += 15;
        row++;
      }

      if (remainder != 0) {
        px = x - ((remainder * rowHeight) >> 1);

        for (int i = as.length - remainder; i < as.length; i++) {
          drawSprite(as[i], g, px, py, animType);
          px += rowHeight;
        }
      }
    }

    return py;
  }

  private static void drawSprite(byte[] frame, Graphics g, int x, int y, int animType) {
    // Only glyphs starting past the right or bottom edge are skipped. Glyphs partly off screen are
    // still drawn.
    if (x >= 240) {
      return;
    }
    if (y >= 320) {
      return;
    }

    g.setColor(animType);

    int curX = x;
    int curY = y;
    int bitPos = 7;
    int byte_index = 0;

    // 12x12 one-bit glyph, most significant bit first
    for (int col = 0; col < 12; col++) {
      for (int row = 0; row < 12; row++) {
        final int v = frame[byte_index] & 0xFF;
        final int bit = (v & (1 << bitPos));
        bitPos--;
        if (bitPos < 0) {
          bitPos = 7;
          byte_index++;
        }
        if (bit != 0) {
          g.drawLine(curX, curY, curX, curY);
        }
        curX++;
      }
      curY++;
      curX = x;
    }
  }

}
