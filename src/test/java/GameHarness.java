import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game in MicroEmulator without a window and drives it as a player would. The game's
 * classes are those MicroEmulator's MIDletClassLoader loaded: read and write their statics with
 * read/write, never through the test's own copies of the classes.
 */
final class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int FRAME_MS = 55;

	static MIDlet midlet;
	static DisplayAccess display;
	private static volatile BufferedImage lastScreen;

	/** Starts the game with its record stores in memory; returns once startApp has run. */
	static void start() throws Exception {
		start("memory");
	}

	/** Record stores in files under home/.microemulator: quit, then start again in this JVM to test a restart. */
	static void startWithFileStore(File home) throws Exception {
		System.setProperty("user.home", home.getAbsolutePath());
		start("file");
	}

	private static void start(String rms) throws Exception {
		System.setProperty("java.awt.headless", "true");
		// Started by class name, MicroEmulator reads the app properties (MIDlet-Version...) only
		// from --propertiesjad: give it the MIDlet manifest beside the game's classes.
		File classes = new File(GameHarness.class.getClassLoader().getResource("GloftDJMT.class").toURI()).getParentFile();
		String manifest = new File(classes, "META-INF/MANIFEST.MF").getPath();
		lastScreen = null;
		Headless.main(new String[] {"--rms", rms, "--propertiesjad", manifest, "GloftDJMT"});
		midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == null || !midlet.getClass().getName().equals("GloftDJMT")) {
			throw new IllegalStateException("GloftDJMT did not start: " + midlet);
		}
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		Field f = Class.forName("org.microemu.app.Common").getDeclaredField("emulatorContext");
		f.setAccessible(true);
		EmulatorContext context = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
		// Keep a copy of each finished paint: the screen as the player sees it.
		((NoUiDisplayComponent) context.getDisplayComponent()).addDisplayRepaintListener(image -> {
			BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
			BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
			copy.getGraphics().drawImage(src, 0, 0, null);
			lastScreen = copy;
		});
	}

	/** From the start to the main menu (engine state 7, screen 0): the start prompt's first choice, then the title. */
	static void toMainMenu() throws Exception {
		start();
		stateReached(1, 10000);
		press(FIRE);
		stateReached(12, 3000);
		press(FIRE);
		stateReached(7, 10000);
	}

	/**
	 * Into a level as the menus start one: set the fields they set first (careerMode, currentLevel,
	 * character...); then the menu unload leaves screen (2 level menu, 9 play mode), the level loads
	 * (engine state 8) and fire starts it (state 10).
	 */
	static void startLevel(int screen) {
		write("GameScreen", "state", 6);
		write("Game", "screen", screen);
		levelLoaded();
	}

	/** Waits for a level load to end, then starts the level with fire. */
	static void levelLoaded() {
		stateReached(8, 5000);
		if (!waitUntil(() -> (Integer) read("Game", "loadMode") == 18, 20000)) {
			throw new AssertionError("the level did not load");
		}
		press(FIRE);
		stateReached(10, 3000);
	}

	/** The song clock of the level (Game.elapsed, ms; -1 before the song starts). */
	static long elapsed() {
		return (Long) read("Game", "elapsed");
	}

	/** Waits until the song clock reaches ms; false on time-out. */
	static boolean waitElapsed(long ms) {
		return waitUntil(() -> elapsed() >= ms, 60000);
	}

	/**
	 * Strikes note n of a level's note table (Game.notes: start ms, type 0..2 = left, middle, right
	 * lane, duration) with its lane key 4, 5 or 6 as it reaches the line; a long note is held until
	 * its end has reached the line.
	 */
	static void strike(int[] notes, int n) {
		int key = "456".charAt(notes[3 * n + 1]);
		waitElapsed(notes[3 * n] - 40);
		hold(key);
		if (notes[3 * n + 2] > 75) {
			waitElapsed(notes[3 * n] + notes[3 * n + 2] + 20);
		} else {
			waitFrames(1);
		}
		release(key);
		waitFrames(2);
	}

	/** From the main menu to the results (screen 3) of a passed career level, as the menu load after its unload opens them. */
	static void toCareerResults(int level) {
		write("Game", "careerMode", true);
		write("Game", "currentLevel", level);
		write("Game", "character", 0);
		write("Game", "totalNotes", 40);
		write("Game", "correctHits", 36);
		write("Game", "nextState", 3);
		write("Game", "loadPhase", 0);
		write("GameScreen", "state", 5);
		stateReached(7, 5000);
	}

	/** Waits for the engine state and two frames in it; fails when it is not reached in time. */
	static void stateReached(int state, long timeoutMs) {
		if (!waitUntil(() -> (Integer) read("GameScreen", "state") == state, timeoutMs)) {
			throw new AssertionError("engine state " + state + " not reached, it is " + read("GameScreen", "state"));
		}
		// the state's first frame clears the keys: press only after it
		waitFrames(2);
	}

	/** Key codes: the constants above, or '0'..'9', '*', '#'. Held one frame, released, 3 frames waited. */
	static void press(int key) {
		hold(key);
		waitFrames(1);
		release(key);
		waitFrames(3);
	}

	static void press(int... keys) {
		for (int key : keys) press(key);
	}

	static void hold(int key) {
		display.keyPressed(key);
	}

	static void release(int key) {
		display.keyReleased(key);
	}

	/** Waits until the game has painted n more frames (GameScreen.frameCount); false on time-out. */
	static boolean waitFrames(int n) {
		Integer start = frameCount();
		if (start == null) {
			sleep((long) n * FRAME_MS);
			return true;
		}
		return waitUntil(() -> frameCount() - start >= n, 2000L + n * FRAME_MS * 4L);
	}

	private static Integer frameCount() {
		try {
			return ((Number) read("GameScreen", "frameCount")).intValue();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Polls condition every 10 ms; false when timeoutMs passed first. */
	static boolean waitUntil(Callable<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			try {
				if (condition.call()) return true;
			} catch (Exception e) {
				// not readable yet
			}
			sleep(10);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** A static field of the RUNNING game's class (private, package or inherited). */
	static Object read(String className, String field) {
		try {
			return field(className, field).get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void write(String className, String field, Object value) {
		try {
			field(className, field).set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs a static method without parameters of the running game's class, on the test's thread. */
	static Object call(String className, String method) {
		try {
			java.lang.reflect.Method m = Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs a static method of the running game's class with these arguments (found by name and count). */
	static Object call(String className, String method, Object... args) {
		try {
			for (java.lang.reflect.Method m : Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(className + "." + method);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The x of a scene object of the running game (SceneObject.posX). */
	static int posX(Object sceneObject) throws ReflectiveOperationException {
		Field f = sceneObject.getClass().getDeclaredField("posX");
		f.setAccessible(true);
		return f.getInt(sceneObject);
	}

	private static Field field(String className, String name) throws ReflectiveOperationException {
		for (Class<?> c = Class.forName(className, true, midlet.getClass().getClassLoader()); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(className + "." + name);
	}

	/** The last frame the game painted (device size, 176x220 by default); null before the first. */
	static BufferedImage screen() {
		return lastScreen;
	}

	/** For a person to look at while debugging. */
	static void saveScreen(String pngPath) throws Exception {
		ImageIO.write(screen(), "png", new File(pngPath));
	}

	/** True once the game called notifyDestroyed (MicroEmulator then shows its launcher). */
	static boolean destroyed() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
