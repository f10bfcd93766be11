/*
 * Checks that a gamepad key is forwarded to the game as a nativePadKey call in the log that
 * Game.log reads, and that D3PadView's private controllerMode flag follows the device. add
 * registers a shadow device with both sticks, press dispatches one key down through the activity,
 * and controllerMode reads the flag by reflection. Each test starts the game first, then adds the
 * device, then tells the activity about it.
 */
package com.elvinex.d2r;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;

/** A physical controller drives the game and hides the on-screen pad while it is there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
public class ControllerTest {
    @Test
    public void gamepadKeyReachesTheGameAndHidesThePadUntilRemoved() throws Exception {
        DmActivity a = Game.start().get();
        // An external device with sticks but no face buttons counts as a controller, yet the flag
        // stays off until a key comes from it.
        InputDevice pad = add(a, 7, true);
        a.onInputDeviceAdded(7);
        assertEquals(false, controllerMode(a)); // present but unused: the pad stays

        press(a, pad, KeyEvent.KEYCODE_BUTTON_A);
        // 96 is KEYCODE_BUTTON_A, logged after the device id 7.
        assertTrue(Game.log(a), Game.log(a).contains("nativePadKey 7 96 down"));
        assertEquals(true, controllerMode(a));

        // The shadow forgets the device before the removal callback runs, so the activity finds it
        // gone.
        Shadows.shadowOf(a.getSystemService(InputManager.class)).removeInputDevice(7);
        a.onInputDeviceRemoved(7);
        assertTrue(Game.log(a).contains("nativePadRemoved 7"));
        assertEquals(false, controllerMode(a));
    }

    /** An external device needs sticks or face buttons to count, a built-in one both. */
    @Test
    public void aBuiltInDeviceNeedsButtonsAndSticks() throws Exception {
        DmActivity a = Game.start().get();
        // A built-in device with sticks only: its key still reaches the game, but the on-screen
        // pad stays.
        InputDevice own = add(a, 8, false);
        press(a, own, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(Game.log(a).contains("nativePadKey 8 96 down"));
        assertEquals(false, controllerMode(a));
        Shadows.shadowOf(a.getSystemService(InputManager.class)).addInputDeviceKeys(8,
                new int[] { KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y });
        // Face keys A, B and Y now sit beside the sticks, so the changed-device callback alone
        // turns the flag on, with no further press.
        a.onInputDeviceChanged(8);
        assertEquals(true, controllerMode(a));
    }

    /** A gamepad with both sticks and no face buttons. */
    private static InputDevice add(DmActivity a, int id, boolean external) {
        InputDevice d = InputDeviceBuilder.newBuilder().setId(id).setName("Pad").setExternal(external)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
        Shadows.shadowOf(a.getSystemService(InputManager.class)).addInputDevice(d);
        return d;
    }

    private static void press(DmActivity a, InputDevice d, int code) {
        KeyEvent key = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, d.getId(), 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        Shadows.shadowOf(key).setDevice(d); // Robolectric's KeyEvent does not look the device up
        a.dispatchKeyEvent(key);
    }

    /**
     * Reads the private field by its name, so renaming it in D3PadView breaks this test at run
     * time.
     */
    private static boolean controllerMode(DmActivity a) throws ReflectiveOperationException {
        Field f = D3PadView.class.getDeclaredField("controllerMode");
        f.setAccessible(true);
        return f.getBoolean(a.pad());
    }
}
