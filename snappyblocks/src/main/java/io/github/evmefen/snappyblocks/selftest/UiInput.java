package io.github.evmefen.snappyblocks.selftest;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.TextInputManager;
import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Field;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;

/**
 * UI input synthesis for the self-test, kept apart like {@link TestCompat} is.
 */
final class UiInput {
    private UiInput() {}

    /** Press + release at a gui-scaled coordinate; the move keeps hover state coherent. */
    static void click(Minecraft mc, int guiX, int guiY) {
        Window w = mc.getWindow();
        // Converts gui-scaled coordinates to window pixels. For example, guiX 100 with a
        // 1920-pixel screen and a 960 gui-scaled width gives 200.
        double px = (double) guiX * w.getScreenWidth() / w.getGuiScaledWidth();
        double py = (double) guiY * w.getScreenHeight() / w.getGuiScaledHeight();
        // Moving first sets the hover position, so the press lands on the widget under the cursor.
        mc.mouseHandler.onMove(w.handle(), px, py, 0.0, 0.0);
        // The last argument is the GLFW action: 1 presses, then 0 releases.
        mc.mouseHandler.onButton(w.handle(), new MouseButtonInfo(0, 0), 1);
        mc.mouseHandler.onButton(w.handle(), new MouseButtonInfo(0, 0), 0);
    }

    /** Send an Escape key press to a screen through its normal keyPressed path. */
    static void escape(Screen screen) {
        screen.keyPressed(new KeyEvent(InputConstants.KEY_ESCAPE, 0, 0));
    }

    /** Deliver a typed character through the same route real keystrokes take, so edit
     *  boxes behave. */
    static void type(Minecraft mc, char ch) {
        mc.keyboardHandler.charTyped(mc.getWindow().handle(), new CharacterEvent(ch));
    }

    /** Reads a boolean field of the text input manager by reflection. Returns {@code null}
     *  when it is set, otherwise {@code what} as the failure reason. */
    static String textInput(Minecraft mc, String field, String what) {
        try {
            Field f = TextInputManager.class.getDeclaredField(field);
            f.setAccessible(true);
            // The field value is unboxed from Boolean. A true value yields null, meaning no
            // failure.
            return (Boolean) f.get(mc.textInputManager()) ? null : what;
        } catch (ReflectiveOperationException e) {
            // A reflection failure comes back as a reason string, so the check fails instead of
            // throwing.
            return "reflect: " + e;
        }
    }

    static String versionName() {
        return SharedConstants.getCurrentVersion().name();
    }

    static void resize(Minecraft mc) {
        // Recomputes gui scaling from the current window size.
        mc.resizeGui();
    }
}
