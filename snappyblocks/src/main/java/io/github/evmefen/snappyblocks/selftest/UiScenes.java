/*
 * Drives the settings window through a queued self-test script and checks what it shows and what
 * it writes. add() only appends steps to the Script: each run lambda acts on the game later, each
 * check returns null when it holds and a message otherwise, and waitTicks lets the screen settle
 * between them. The sections run in a fixed order (previews, preset previews, controls, lock and
 * actions, Cancel, bug report, two mods), and each one depends on the config and screen state the
 * previous one leaves. The static snapshot fields and single-element arrays carry values from one
 * step's lambda to a later check, because local variables cannot be reassigned from inside
 * lambdas. Checks read the config both through Config.get() and as whitespace-free text from the
 * saved file.
 */
package io.github.evmefen.snappyblocks.selftest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import io.github.evmefen.profetsettings.BugDiagnostics;
import io.github.evmefen.profetsettings.ModDef;
import io.github.evmefen.profetsettings.Preview;
import io.github.evmefen.profetsettings.ProfetSettings;
import io.github.evmefen.profetsettings.ProfetSettingsScreen;
import io.github.evmefen.profetsettings.Setting;
import io.github.evmefen.snappyblocks.Config;
import io.github.evmefen.snappyblocks.ConfigScreens;
import io.github.evmefen.snappyblocks.SnappyBlocks;
import io.github.evmefen.snappyblocks.pulse.Pulses;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** The settings window's scenes: settings list, footer buttons, two-mod hub. */
final class UiScenes {
    /**
     * Only static step builders live here, so the class is never instantiated.
     */
    private UiScenes() {}

    /** The switch options, in the order the tests click them. */
    private static final String SWITCHES = "enabled calm chips cubes items pickup";

    /**
     * Snapshots taken inside a step and compared in later checks. cancel() and twoMods() each
     * overwrite them.
     */
    private static String opening;
    /**
     * Raw text of the tidypockets config file before twoMods() changes anything; it is compared
     * through json() so formatting and key order do not matter.
     */
    private static String openingTidy;
    /**
     * The tidypockets settings' values read from the hub, in the order ModDef.all() lists them,
     * taken before any click.
     */
    private static List<Object> openingTidyValues;

    /**
     * Builds the whole UI script: defaults plus GUI scale 2, a resource and language check, a
     * fresh hub with its listing checks, a layout capture at scales 2 to 4, then each section in
     * turn, and finally defaults again with the screen closed. Nothing here runs straight away;
     * every lambda is queued and runs when the Script reaches it.
     */
    static void add(Script s) {
        s.run(mc -> {
            reset();
            gui(mc, 2);
        }).waitTicks(5).check("ui: fonts, sprites and language load", mc -> {
            // Each path must resolve through the resource manager; the first one missing fails the
            // check with its path.
            for (String path : new String[] {"profet_settings:font/five.ttf", "profet_settings:font/five_bold.ttf",
                "profet_settings:font/ten.ttf", "profet_settings:textures/gui/sprites/golem.png",
                "snappy_blocks:icon.png"}) {
                // tryParse gives an Identifier and getResource an Optional, so an empty result
                // means no pack supplies the file.
                if (mc.getResourceManager().getResource(Identifier.tryParse(path)).isEmpty())
                    return "missing " + path;
            }
            for (String key : new String[] {"profet_settings.ui.done", "snappy_blocks.setting.popStyle",
                "snappy_blocks.preview.off.all"}) {
                // I18n.get hands back the key itself when no translation exists, so equality with
                // the key marks a missing entry.
                if (I18n.get(key).equals(key))
                    return "untranslated " + key;
            }
            return null;
        });
        // A null parent opens the hub on its own; the 30 ticks give it time to lay out before the
        // checks read it.
        s.run(mc -> mc.gui.setScreen(ConfigScreens.create(null))).waitTicks(30)
            .check("ui: the config button opens the hub on Snappy Blocks",
                mc -> hub(mc).debugSelected().id.equals("snappy_blocks") ? null
                    : "selected " + hub(mc).debugSelected().id)
            .check("ui: every option is listed with a label and a description", mc -> {
                List<String> keys = new ArrayList<>();
                for (Setting o : hub(mc).debugSelected().all()) {
                    keys.add(o.key);
                    // A label or description that still starts with the mod's key prefix was never
                    // translated.
                    if (o.label.startsWith("snappy_blocks.") || o.desc.startsWith("snappy_blocks."))
                        return "untranslated " + o.key;
                    // A description starting with this text means its format string failed to fill
                    // in.
                    if (o.desc.startsWith("Format error"))
                        return "bad format in " + o.key;
                }
                // The list must match this exact order, so adding, removing or moving a setting
                // means editing this string as well.
                return String.join(" ", keys)
                    .equals("enabled intensity calm popStyle popSpeed pulseStyle pulseSpeed pulseStrength breakStyle breakSpeed " +
                        "breakStrength chips placeEffect placeStrength cubes items landingStyle pickup") ? null
                            : "keys " + keys;
            })
            .check("ui: the listed mods are the installed Profet mods",
                mc -> {
                    // The expected list depends on whether the tidypockets mod is loaded, so the
                    // check passes with or without it.
                    List<String> ids = hub(mc).debugMods().stream().map(m -> m.id).toList();
                    List<String> want = tidy() ? List.of("snappy_blocks", "tidypockets") : List.of("snappy_blocks");
                    return ids.equals(want) ? null : "mods " + ids;
                });
        // Layout and scrolling at each GUI scale: the top of the list and its end.
        for (int gs : new int[] {2, 3, 4}) {
            s.run(mc -> {
                gui(mc, gs);
                mc.gui.setScreen(ConfigScreens.create(null));
            }).waitTicks(30).run(mc -> SelfTest.record("ui layout gs" + gs, true, hub(mc).debugLayout()));
            capture(s, "ui-gs" + gs + "-a-top");
            // A scroll amount far beyond any list height, used to reach the end of the list.
            s.run(mc -> hub(mc).debugScroll(100000)).waitTicks(30);
            capture(s, "ui-gs" + gs + "-b-end");
        }
        // Puts the scale back to 2 before the preview captures, whose names carry no scale.
        s.run(mc -> {
            gui(mc, 2);
            mc.gui.setScreen(ConfigScreens.create(null));
        }).waitTicks(30);
        // The sections below share one Config, so their order matters: each relies on the values
        // the one before leaves, and reset() in between puts the defaults back.
        previews(s);
        presetPreviews(s);
        controls(s);
        lockAndActions(s);
        cancel(s);
        bugReport(s);
        s.run(mc -> {
            if (tidy())
                SnappyBlocks.LOG
                    .info("[selftest] Tidy Pockets present: running the two-mod checks");
        });
        twoMods(s);
        s.run(mc -> {
            reset();
            mc.gui.setScreen(null);
        });
    }

    /**
     * Captures every effect's preview under many option combinations. Every preview() call opens a
     * fresh hub, so a config change queued just before it is what that preview shows. Each group
     * puts its options back afterwards, through reset() or literal default values, so the next
     * group starts from defaults.
     */
    private static void previews(Script s) {
        // Each effect's live preview, captured at a series of preview times.
        preview(s, "enabled", "general", "", 150, 450, 900, 1180, 1580, 1780, 1850, 2150, 2600, 3200);
        preview(s, "popStyle", "pop", "", 150, 320, 420, 600, 1270, 1370, 2000, 2780);
        preview(s, "pulseStyle", "pulse", "", 150, 420, 505, 540, 740, 1130, 1710, 1800, 1900, 2300);
        preview(s, "breakStyle", "burst", "", 150, 500, 700, 900, 1000, 1240, 1325, 1370, 1420, 1500, 1650, 1900, 2000,
            2800, 3480, 3660, 3750);
        preview(s, "items", "drops", "", 100, 260, 320, 380, 500, 800, 860, 1400, 1900, 2460, 2800, 3370, 3550);
        preview(s, "pickup", "pickup", "", 100, 300, 560, 700, 1100, 1200, 1260, 1330, 1420, 1520, 2000, 2550);
        // The other placing-animation styles, in their own preview and the general one.
        for (String style : new String[] {"twirl", "drop"}) {
            // The style is set before the preview opens, so both the pop preview and the general
            // one show it.
            s.run(mc -> Config.get().popStyle = style);
            preview(s, "popStyle", "pop", "-" + style, 320, 380, 440, 500, 570, 660, 760, 1300, 1380, 1460, 1560, 1700,
                2780);
            preview(s, "enabled", "general", "-pop" + style, 150, 300, 450, 600);
        }
        // The item-landing styles: hop, then the default slime.
        s.run(mc -> {
            // reset() runs first so the hop captures see nothing from the pop styles left over.
            reset();
            Config.get().landingStyle = "hop";
        });
        preview(s, "landingStyle", "drops", "-hop", 800, 860, 900, 960, 1900);
        // reset() restores the default landing style, which the following "-slime" captures rely
        // on.
        s.run(mc -> reset());
        preview(s, "landingStyle", "drops", "-slime", 560, 640, 700, 760, 800, 860, 900, 960, 1040, 1140, 1300, 1900);
        // The break-animation styles.
        for (String style : new String[] {"twirl"}) {
            s.run(mc -> Config.get().breakStyle = style);
            preview(s, "breakStyle", "burst", "-" + style, 1340, 1400, 1450, 1500, 1560, 1620, 1700, 1900);
            preview(s, "enabled", "general", "-" + style, 1800, 1900, 2000);
        }
        // Break strength at both ends of the slider, for each break style.
        for (String style : new String[] {"burst", "twirl"}) {
            // For example style "twirl" and strength 25 give the capture name prefix
            // "ui-pv-burst-twirl-25-".
            for (int strength : new int[] {25, 200}) {
                s.run(mc -> {
                    Config.get().breakStyle = style;
                    Config.get().breakStrength = strength;
                });
                preview(s, "breakStrength", "burst", "-" + style + "-" + strength, 1340, 1450, 1560, 1700);
            }
        }
        // Literal defaults rather than reset(), so the other options changed in this method stay
        // as they are.
        s.run(mc -> {
            Config.get().breakStyle = "burst";
            Config.get().breakStrength = 100;
        });

        // The mining-animation styles.
        for (String style : new String[] {"shake", "wobble"}) {
            s.run(mc -> Config.get().pulseStyle = style);
            preview(s, "pulseStyle", "pulse", "-" + style, 520, 560, 600, 640, 680, 1520, 1560, 1600, 1640, 1680);
            preview(s, "enabled", "general", "-" + style, 1180, 1220, 1260);
        }

        // Mining animation speed for every mining style.
        for (String style : Pulses.STYLES) {
            for (int speed : new int[] {25, 50, 150}) {
                s.run(mc -> {
                    Config.get().pulseStyle = style;
                    Config.get().pulseSpeed = speed;
                });
                preview(s, "pulseSpeed", "pulse", "-" + style + "-speed" + speed, 600, 800, 1000, 1200, 1400, 1600,
                    1800, 1950, 2200);
            }
        }
        // Only the speed is put back here; pulseStyle keeps the last style in Pulses.STYLES until
        // the strength block sets it again.
        s.run(mc -> Config.get().pulseSpeed = 100);
        // Placing animation at its lowest speed.
        s.run(mc -> Config.get().popSpeed = 40);
        preview(s, "popSpeed", "pop", "-speed40", 320, 420, 600, 800, 1270, 1500);
        s.run(mc -> Config.get().popSpeed = 100);
        // Break animation at its lowest speed, for each break style.
        for (String style : new String[] {"burst", "twirl"}) {
            s.run(mc -> {
                Config.get().breakStyle = style;
                Config.get().breakSpeed = 50;
            });
            preview(s, "breakSpeed", "burst", "-" + style + "-speed50", 1340, 1500, 1650, 1800, 1950, 2100);
        }
        s.run(mc -> {
            Config.get().breakStyle = "burst";
            Config.get().breakSpeed = 100;
        });
        for (int strength : new int[] {25, 200}) {
            s.run(mc -> {
                Config.get().pulseStyle = "shake";
                Config.get().pulseStrength = strength;
            });
            preview(s, "pulseStrength", "pulse", "-shake-" + strength, 520, 560, 600, 640, 680);
        }
        s.run(mc -> {
            Config.get().pulseStyle = "pulse";
            Config.get().pulseStrength = 100;
        });

        // The chips: off, back on, and on with the burst off.
        s.run(mc -> Config.get().chips = false);
        preview(s, "chips", "chips", "-nochips", 1370, 1460, 1650);
        preview(s, "pulseStyle", "pulse", "-nochips", 740);
        preview(s, "enabled", "general", "-nochips", 1850);
        s.run(mc -> Config.get().chips = true);
        preview(s, "chips", "chips", "", 1460);
        // burst off with chips on, the combination the "-burstoff" captures record.
        s.run(mc -> Config.get().burst = false);
        preview(s, "chips", "chips", "-burstoff", 740, 1710);
        s.run(mc -> Config.get().burst = true);

        // The placing effects, one after another.
        preview(s, "placeEffect", "place", "-off", 420, 700);
        s.run(mc -> Config.get().placeEffect = "bits");
        preview(s, "placeEffect", "place", "-bits", 150, 520, 650, 900, 1300);
        s.run(mc -> Config.get().placeEffect = "poof");
        preview(s, "placeEffect", "place", "-poof", 500, 580, 660, 760);
        s.run(mc -> Config.get().placeEffect = "shockwave");
        preview(s, "placeEffect", "place", "-shock", 540, 620, 700, 780);
        s.run(mc -> Config.get().placeEffect = "explosion");
        preview(s, "placeEffect", "place", "-explosion", 150, 500, 580, 700, 900, 1200, 1500, 1750);
        // Placing strength at both ends, for the explosion and the poof.
        for (int strength : new int[] {25, 200}) {
            s.run(mc -> Config.get().placeStrength = strength);
            preview(s, "placeStrength", "place", "-explosion-" + strength, 580, 750);
            s.run(mc -> Config.get().placeEffect = "poof");
            preview(s, "placeStrength", "place", "-poof-" + strength, 660);
            s.run(mc -> Config.get().placeEffect = "explosion");
        }
        s.run(mc -> Config.get().placeStrength = 100);

        // Cube effects: off, then on alone and together with the other effects.
        preview(s, "cubes", "cubes", "-off", 1100, 1500);
        s.run(mc -> Config.get().cubes = true);
        // placeEffect is still "explosion" from the strength loop, so the cubes show together with
        // it.
        preview(s, "cubes", "cubes", "", 500, 760, 1000, 1100, 1250, 1500, 2100, 2800);
        preview(s, "placeEffect", "place", "-explosion-cubes", 580, 900);
        preview(s, "breakStyle", "burst", "-cubes", 1420, 1650);
        preview(s, "pulseStyle", "pulse", "-cubes", 740, 1710);
        s.run(mc -> {
            Config.get().cubes = false;
            Config.get().placeEffect = "off";
        });

        // Lively intensity.
        s.run(mc -> Config.get().intensity = 150);
        preview(s, "intensity", "general", "-lively", 450, 1580, 1850);
        preview(s, "popStyle", "pop", "-lively", 300, 420);
        preview(s, "pulseStyle", "pulse", "-lively", 540);
        preview(s, "breakStyle", "burst", "-lively", 1325, 1420);
        preview(s, "items", "drops", "-lively", 900, 1000);
        // Calm
        s.run(mc -> {
            Config.get().intensity = 100;
            Config.get().calm = true;
        });
        preview(s, "calm", "general", "-calm", 450, 1580, 1850, 2150);
        preview(s, "popStyle", "pop", "-calm", 300, 420);
        preview(s, "breakStyle", "burst", "-calm", 1325, 1900);
        preview(s, "items", "drops", "-calm", 900, 2000);
        // Every animation off.
        s.run(mc -> {
            Config.get().calm = false;
            Config.get().pop = false;
            Config.get().items = false;
            Config.get().burst = false;
            Config.get().pulse = false;
        });
        preview(s, "enabled", "general", "-vanilla", 450, 1580, 1780);
        // Each animation's own preview while it is off.
        s.run(mc -> {
            // items on and pickup off while pop, pulse and burst stay off.
            Config.get().items = true;
            Config.get().pickup = false;
        });
        preview(s, "popStyle", "pop", "-off", 320, 1270);
        preview(s, "pulseStyle", "pulse", "-off", 540, 740);
        preview(s, "breakStyle", "burst", "-off", 1000, 1325, 1900);
        // burst on alone with items off, for the "-itemsoff" break captures.
        s.run(mc -> {
            Config.get().burst = true;
            Config.get().items = false;
        });
        preview(s, "breakStyle", "burst", "-itemsoff", 1370, 1650);
        s.run(mc -> {
            Config.get().burst = false;
            Config.get().items = true;
        });
        preview(s, "pickup", "pickup", "-off", 1100, 1180, 1220, 1500);
        s.run(mc -> Config.get().items = false);
        preview(s, "items", "drops", "-off", 320, 900, 1900, 2460, 3370);
        preview(s, "pickup", "pickup", "-itemsoff", 900, 1180, 1500);
        // reset() first, so only the master switch differs from the defaults.
        s.run(mc -> {
            reset();
            Config.get().enabled = false;
        });
        preview(s, "enabled", "general", "-off", 450, 1580, 1780, 2600);

        // Dense capture sweep, only with -Dsnappy_blocks.selftest.pvdense.
        if (Boolean.getBoolean("snappy_blocks.selftest.pvdense")) {
            s.run(mc -> reset());
            // Each dense call captures a frame every 1/60 s over the given span; for example 3500
            // ms gives 210 frames.
            dense(s, "enabled", "general", 3500);
            dense(s, "popStyle", "pop", 3000);
            for (String style : new String[] {"twirl", "drop"}) {
                s.run(mc -> Config.get().popStyle = style);
                dense(s, "popStyle", "pop", style, 3000);
                dense(s, "enabled", "general", "pop" + style, 3500);
            }
            s.run(mc -> {
                reset();
                Config.get().landingStyle = "hop";
            });
            dense(s, "landingStyle", "drops", "hop", 3600);
            s.run(mc -> reset());
            dense(s, "pulseStyle", "pulse", 2600);
            dense(s, "breakStyle", "burst", 4000);
            dense(s, "items", "drops", 3600);
            dense(s, "pickup", "pickup", 2600);
            s.run(mc -> {
                Config.get().cubes = true;
                Config.get().placeEffect = "explosion";
            });
            dense(s, "placeEffect", "place", 2000);
            dense(s, "cubes", "cubes", 3200);
            s.run(mc -> {
                Config.get().cubes = false;
                Config.get().placeEffect = "off";
            });
        }
        // -1 hands the preview clock back from the fixed times above, and the fresh hub starts
        // presetPreviews() from a known screen.
        s.run(mc -> {
            reset();
            Preview.debugTime = -1;
            mc.gui.setScreen(ConfigScreens.create(null));
        }).waitTicks(30);
    }

    /** Preset previews; ends on a fresh hub with the preview clock back and the defaults restored. */
    private static void presetPreviews(Script s) {
        s.run(mc -> {
            reset();
            // A fixed preview time so the checks below read a steady preview rather than a moving
            // one.
            Preview.debugTime = 1900;
            mc.gui.setScreen(ConfigScreens.create(null));
        }).waitTicks(20)
            .run(mc -> hub(mc).debugScroll(0)) // the preset buttons sit at the top
            .waitTicks(6);
        // names, ids and notes are read by the same index, so all three must stay in the same
        // order as the preset buttons.
        String[] names = {"Off", "Calm", "Default", "Lively"};
        String[] ids = {"off", "calm", "default", "lively"};
        // The notes must match the mod's text word for word; the last check compares them exactly.
        String[] notes = {"Vanilla blocks, nothing animated", "Smaller, softer movement, no hit-stop",
            "The recommended look", "Bigger, bouncier movement"};
        for (int i = 0; i < names.length; i++) {
            // A copy of i, because the loop variable changes and so cannot be captured by the
            // lambdas.
            int idx = i;
            s.run(mc -> {
                int[] p = hub(mc).debugPresetPoint(idx);
                hub(mc).debugHover(p[0], p[1]);
            }).waitTicks(12)
                .check("ui: hovering Quick setup " + names[i] + " shows its preview",
                    mc -> ("preset." + ids[idx]).equals(hub(mc).debugPreviewKind()) ? null
                        : "preview " + hub(mc).debugPreviewKind())
                .check("ui: the preview title is the preset name " + names[i],
                    mc -> names[idx].equals(hub(mc).debugPreviewTitle()) ? null
                        : "title " + hub(mc).debugPreviewTitle())
                .check("ui: the preview note for " + names[i] + " is plain words, no numbers", mc -> {
                    String n = hub(mc).debugPreviewNote();
                    // Passes only for a note that is not null, not blank and has no digit
                    // characters.
                    return n != null && !n.isBlank() && n.chars().noneMatch(Character::isDigit) ? null : "note '" + n + "'";
                })
                .check("ui: the note for " + names[i] + " is the mod's own",
                    mc -> notes[idx].equals(hub(mc).debugPreviewNote()) ? null
                        : "note '" + hub(mc).debugPreviewNote() + "'");
            // Four preview times per preset; for example Calm at 410 is captured as
            // "ui-pv-preset-calm-410".
            for (int ms : new int[] {360, 410, 1850, 1950}) {
                s.run(mc -> Preview.debugTime = ms).waitTicks(2);
                capture(s, "ui-pv-preset-" + ids[i] + "-" + ms);
            }
        }
        // Hovering a preset again after leaving it starts a new scene, which then
        // keeps running while the cursor stays.
        double[] mount = {0};
        // Calm, then Lively, then Calm again, so a preset already visited once must still start a
        // fresh scene.
        for (int i : new int[] {1, 3, 1}) {
            int idx = i;
            // Hovering at -1, -1 moves the cursor off every button, ending the current hover
            // before the next one starts.
            s.run(mc -> hub(mc).debugHover(-1, -1)).waitTicks(4)
                .run(mc -> {
                    int[] p = hub(mc).debugPresetPoint(idx);
                    hub(mc).debugHover(p[0], p[1]);
                })
                .waitTicks(8)
                .check("ui: hovering " + names[i] + " again starts its scene over", mc -> {
                    double m = hub(mc).debugSceneMount();
                    // A recreated scene is expected to report a larger mount value than the one
                    // stored from the last pass.
                    boolean fresh = m > mount[0];
                    mount[0] = m;
                    return fresh ? null : "scene was not recreated";
                })
                .waitTicks(8)
                .check("ui: " + names[i] + "'s scene keeps running while hovered",
                    mc -> hub(mc).debugSceneMount() == mount[0] ? null : "scene recreated");
        }
        // The popStyle row is scrolled into view first, since debugPoint finds a point only for a
        // row that is shown.
        s.run(mc -> hub(mc).debugRevealRow("popStyle")).waitTicks(4)
            .run(mc -> {
                int[] p = hub(mc).debugPoint("popStyle", -1);
                hub(mc).debugHover(p[0], p[1]);
            })
            .waitTicks(12)
            .check("ui: hovering a setting after a preset shows the setting's preview again", mc -> "pop".equals(hub(mc).debugPreviewKind()) ? null
                : "preview " + hub(mc).debugPreviewKind());
        // Clears the fixed clock and the hover, then opens a new hub so controls() starts with
        // nothing hovered.
        s.run(mc -> {
            reset();
            Preview.debugTime = -1;
            hub(mc).debugHover(-1, -1);
            mc.gui.setScreen(ConfigScreens.create(null));
        }).waitTicks(20);
    }

    /** Opens the hub, hovers the option's row, checks the preview kind, then captures it at each time. */
    private static void preview(Script s, String key, String kind, String suffix, int... times) {
        s.run(mc -> {
            mc.gui.setScreen(ConfigScreens.create(null));
            // The clock is set to the first time before the hover, so the preview first appears at
            // that moment.
            Preview.debugTime = times[0];
        }).waitTicks(20)
            .run(mc -> hub(mc).debugRevealRow(key)).waitTicks(4)
            .run(mc -> hover(mc, key)).waitTicks(6)
            .run(mc -> hover(mc, key)).waitTicks(12)
            .check("ui: " + key + " shows the " + kind + " preview" + suffix,
                mc -> kind.equals(hub(mc).debugPreviewKind()) ? null
                    : "preview " + hub(mc).debugPreviewKind());
        // Each time gives one capture; for example kind "pop", suffix "-twirl" and time 320 give
        // "ui-pv-pop-twirl-320".
        for (int t : times) {
            s.run(mc -> Preview.debugTime = t).waitTicks(3);
            capture(s, "ui-pv-" + kind + suffix + "-" + t);
        }
    }

    /** Hovers the row's control: sliders at their middle, other rows at -1. */
    private static void hover(Minecraft mc, String key) {
        // Keys that are sliders are hovered at half their track; for example "breakSpeed" gets 0.5
        // while "chips" gets -1.
        int[] p = hub(mc).debugPoint(key, (key.equals("intensity") || key.endsWith("Strength") || key.endsWith("Speed")) ? 0.5f : -1);
        hub(mc).debugHover(p[0], p[1]);
    }

    /** Dense preview capture: one frame per 1/60 s over {@code period} milliseconds. */
    private static void dense(Script s, String key, String kind, int period) {
        dense(s, key, kind, "", period);
    }

    /**
     * The variant is joined with an underscore in frame names, so kind "pop" with "twirl" gives
     * "pop_twirl", while preview() uses "-dense" + variant.
     */
    private static void dense(Script s, String key, String kind, String variant, int period) {
        String name = variant.isEmpty() ? kind : kind + "_" + variant;
        // A single preview at time 0 opens the hub, hovers the row and checks the kind before the
        // frames are taken.
        preview(s, key, kind, "-dense" + variant, 0);
        // Integer maths: 3000 ms gives 180 frames, and frame 2 falls at 2 * 1000 / 60 = 33 ms.
        for (int i = 0; i < period * 60 / 1000; i++) {
            int t = i * 1000 / 60;
            s.run(mc -> {
                Preview.debugTime = t;
                // %04d pads the time, so frame 1 of pop_twirl is written as
                // "ui-dense-pop_twirl-0016", which keeps the files in time order.
                SelfTest.startCapture(String.format("ui-dense-%s-%04d", name, t), 1);
            }).until("ui: dense frame written", 40, mc -> !SelfTest.capturing());
        }
    }

    /** Clicks every control of the mod and checks the option and the saved file. */
    private static void controls(Script s) {
        // Each switch on, then back.
        for (String key : SWITCHES.split(" ")) {
            // Holds the switch's value from before the first click, read in a step and compared in
            // the two checks.
            boolean[] was = new boolean[1];
            s.run(mc -> was[0] = setting(mc, "snappy_blocks", key).getBool());
            click(s, key, -1);
            // file() has all whitespace removed, so the match is on compact text; for example
            // enabled starting true needs "enabled":false in the file.
            s.check("ui: the " + key + " switch changes the option and the file", mc -> setting(mc, "snappy_blocks", key).getBool() != was[0]
                && file().contains("\"" + key + "\":" + !was[0]) ? null
                    : "value " + setting(mc, "snappy_blocks", key).getBool() + " file " + file());
            click(s, key, -1);
            s.check("ui: the " + key + " switch changes it back", mc -> setting(mc, "snappy_blocks", key).getBool() == was[0] ? null : "stuck");
        }
        // Each choice arrow walks its values.
        s.run(mc -> {
            // Known starting values so each arrow walk below begins at the same place.
            Config.get().pop = true;
            Config.get().popStyle = "pop";
            Config.get().landingStyle = "slime";
            mc.gui.setScreen(ConfigScreens.create(null));
        }).waitTicks(30);
        for (String want : new String[] {"twirl", "drop", "off", "pop"}) {
            click(s, "popStyle", 1);
            s.check("ui: the placing-animation arrow picks " + want + " and saves it", mc -> {
                Config k = Config.get();
                // "off" is stored as the pop switch being false, not as a style name, so it is
                // checked through k.pop.
                boolean picked = want.equals("off") ? !k.pop : k.pop && k.popStyle.equals(want);
                return picked && file().contains(want.equals("off") ? "\"pop\":false" : "\"popStyle\":\"" + want + "\"") ? null
                    : "pop " + k.pop + " style " + k.popStyle;
            });
        }
        for (String want : new String[] {"hop", "slime"}) {
            click(s, "landingStyle", 1);
            s.check("ui: the item-landing arrow picks " + want + " and saves it", mc -> Config.get().landingStyle.equals(want)
                && file().contains("\"landingStyle\":\"" + want + "\"") ? null
                    : "landing " + Config.get().landingStyle);
        }
        for (String want : new String[] {"shake", "wobble", "off", "pulse"}) {
            click(s, "pulseStyle", 1);
            s.check("ui: the mining-animation arrow picks " + want + " and saves it", mc -> {
                Config k = Config.get();
                boolean picked = want.equals("off") ? !k.pulse : k.pulse && k.pulseStyle.equals(want);
                return picked && file().contains(want.equals("off") ? "\"pulse\":false" : "\"pulseStyle\":\"" + want + "\"")
                    ? null
                    : "pulse " + k.pulse + " style " + k.pulseStyle;
            });
        }
        // The break arrow starts from "burst" and walks twirl, off, then back to burst.
        for (String want : new String[] {"twirl", "off", "burst"}) {
            click(s, "breakStyle", 1);
            s.check("ui: the break-animation arrow picks " + want + " and saves it", mc -> {
                Config k = Config.get();
                boolean picked = want.equals("off") ? !k.burst : k.burst && k.breakStyle.equals(want);
                return picked && file().contains(want.equals("off") ? "\"burst\":false" : "\"breakStyle\":\"" + want + "\"")
                    ? null
                    : "burst " + k.burst + " style " + k.breakStyle;
            });
        }
        // The mining-animation speed slider spans 25-150% and is saved.
        click(s, "pulseSpeed", 0);
        s.check("ui: the mining-speed slider reaches 25% and is saved",
            mc -> Config.get().pulseSpeed == 25 && file().contains("\"pulseSpeed\":25") ? null : "speed " + Config.get().pulseSpeed);
        click(s, "pulseSpeed", 1);
        s.check("ui: and reaches 150%", mc -> Config.get().pulseSpeed == 150 ? null : "speed " + Config.get().pulseSpeed);
        s.run(mc -> Config.get().pulseSpeed = 100);
        // The two effect speeds: placing animation 40-150%, break animation 50-150%.
        for (String key : new String[] {"popSpeed", "breakSpeed"}) {
            int low = key.equals("popSpeed") ? 40 : 50;
            // Picks the field to read for the slider under test, so one loop body serves both keys
            // with their own minimum.
            Function<Config, Integer> value = key.equals("popSpeed") ? k -> k.popSpeed : k -> k.breakSpeed;
            click(s, key, 0);
            s.check("ui: the " + key + " slider reaches " + low + "% and is saved",
                mc -> value.apply(Config.get()) == low && file().contains("\"" + key + "\":" + low) ? null
                    : "speed " + value.apply(Config.get()));
            click(s, key, 1);
            s.check("ui: the " + key + " slider reaches 150%", mc -> value.apply(Config.get()) == 150 ? null
                : "speed " + value.apply(Config.get()));
        }
        s.run(mc -> {
            Config.get().popSpeed = 100;
            Config.get().breakSpeed = 100;
        });
        // Mining and break strength sliders (25-200%).
        click(s, "pulseStrength", 1);
        s.check("ui: the mining-strength slider reaches 200% and is saved",
            mc -> Config.get().pulseStrength == 200 && file().contains("\"pulseStrength\":200") ? null
                : "strength " + Config.get().pulseStrength);
        click(s, "pulseStrength", 0);
        s.check("ui: and mining 25%", mc -> Config.get().pulseStrength == 25 ? null : "strength " + Config.get().pulseStrength);
        s.run(mc -> Config.get().pulseStrength = 100);
        click(s, "breakStrength", 1);
        s.check("ui: the break-strength slider reaches 200% and is saved",
            mc -> Config.get().breakStrength == 200 && file().contains("\"breakStrength\":200") ? null
                : "strength " + Config.get().breakStrength);
        click(s, "breakStrength", 0);
        s.check("ui: and 25%", mc -> Config.get().breakStrength == 25 ? null : "strength " + Config.get().breakStrength);
        s.run(mc -> Config.get().breakStrength = 100);
        // Placing effect arrow walks all five choices and saves each.
        for (String want : new String[] {"bits", "poof", "shockwave", "explosion", "off"}) {
            click(s, "placeEffect", 1);
            s.check("ui: the placing-effect arrow picks " + want + " and saves it", mc -> Config.get().placeEffect.equals(want)
                && file().contains("\"placeEffect\":\"" + want + "\"") ? null
                    : "effect " + Config.get().placeEffect);
        }
        // A row parked out of view must not react to a click where its arrows were.
        int[][] stale = new int[1][];
        String[] effectWas = new String[1];
        s.run(mc -> hub(mc).debugRevealRow("placeEffect")).waitTicks(4)
            .run(mc -> {
                effectWas[0] = Config.get().placeEffect;
                stale[0] = hub(mc).debugPoint("placeEffect", 1);
                hub(mc).debugParkRow("placeEffect");
                // The click lands where the arrow was before parking, which must now hit nothing
                // that changes the effect.
                click(mc, stale[0][0], stale[0][1]); // where the arrow used to be
            }).waitTicks(10)
            .check("ui: a row scrolled out of view takes no clicks where its arrows were",
                mc -> Config.get().placeEffect.equals(effectWas[0]) ? null
                    : "effect " + effectWas[0] + " -> " + Config.get().placeEffect);
        // A switch clicked right after a choice row still toggles.
        boolean[] cubesWas = new boolean[1];
        s.run(mc -> cubesWas[0] = setting(mc, "snappy_blocks", "cubes").getBool());
        // placeEffect is "off" after the walk above, so this step moves it to "bits" just before
        // the switch is clicked.
        click(s, "placeEffect", 1);
        click(s, "cubes", -1);
        s.check("ui: a switch clicked after a choice row still toggles", mc -> setting(mc, "snappy_blocks", "cubes").getBool() != cubesWas[0] ? null : "cubes stuck");
        click(s, "cubes", -1);
        // Frac 0 steps the choice back, from "bits" to "off", which the check then confirms.
        click(s, "placeEffect", 0);
        s.check("ui: the choice is back to off",
            mc -> Config.get().placeEffect.equals("off") && setting(mc, "snappy_blocks", "cubes").getBool() == cubesWas[0] ? null
                : "effect " + Config.get().placeEffect);
        // Placing strength slider (25-200%).
        click(s, "placeStrength", 1);
        s.check("ui: the strength slider reaches 200% and is saved",
            mc -> Config.get().placeStrength == 200 && file().contains("\"placeStrength\":200") ? null
                : "strength " + Config.get().placeStrength);
        click(s, "placeStrength", 0);
        s.check("ui: and 25%", mc -> Config.get().placeStrength == 25 ? null : "strength " + Config.get().placeStrength);
        s.run(mc -> Config.get().placeStrength = 100);
        // The intensity slider: a click at its start, then a drag past its end.
        click(s, "intensity", 0);
        s.check("ui: a slider click sets the intensity",
            mc -> Config.get().intensity == 50 ? null : "intensity " + Config.get().intensity)
            .run(mc -> {
                int[] a = hub(mc).debugPoint("intensity", 0);
                int[] b = hub(mc).debugPoint("intensity", 1);
                hub(mc).debugPress(a[0], a[1]);
                // The drag goes 30 units past the slider's right end, so it must stop at the 150
                // maximum.
                hub(mc).debugDrag(b[0] + 30, b[1]);
                hub(mc).debugRelease(b[0] + 30, b[1]);
            }).waitTicks(20)
            .check("ui: a slider drag reaches the maximum and is saved", mc -> {
                int v = Config.get().intensity;
                return v == 150 && file().contains("\"intensity\":150") ? null : "intensity " + v;
            });
        capture(s, "ui-c-changed-row");
        // debugReset gives the row's reset arrow point; press() throws if it is null.
        s.run(mc -> press(mc, hub(mc).debugReset("intensity"))).waitTicks(10)
            .check("ui: the reset arrow restores the intensity", mc -> Config.get().intensity == 100 ? null : "intensity " + Config.get().intensity)
            .run(mc -> hub(mc).debugScroll(0))
            .waitTicks(10);

        // Quick setup.
        preset(s, 0, "Off", c -> !c.enabled);
        preset(s, 1, "Calm", c -> c.enabled && c.calm && c.intensity == 100);
        // Lively is expected to set intensity to 130, below the slider's 150 maximum.
        preset(s, 3, "Lively", c -> c.enabled && !c.calm && c.intensity == 130);
        capture(s, "ui-d-preset-lively");
        // Default puts every option back to its default.
        preset(s, 2, "Default", c -> c.enabled && !c.calm && c.intensity == 100 && c.pop
            && c.popSpeed == 100 && c.breakSpeed == 100 && c.pulse
            && c.pulseStyle.equals("pulse") && c.pulseSpeed == 100 && c.pulseStrength == 100 && c.burst
            && c.breakStyle.equals("burst") && c.breakStrength == 100 && c.chips
            && c.placeEffect.equals("off") && c.placeStrength == 100 && !c.cubes && c.items && c.pickup);

        // The Changed filter with one changed option.
        click(s, "cubes", -1);
        s.run(mc -> press(mc, hub(mc).debugChangedButton())).waitTicks(30)
            .check("ui: the Changed filter keeps only the changed row", mc -> hub(mc).debugItemCount() == 2 ? null : "items " + hub(mc).debugItemCount());
        capture(s, "ui-e-changed-filter");
        // The second press turns the filter off again before the menu is opened.
        s.run(mc -> press(mc, hub(mc).debugChangedButton())).waitTicks(20)
            .run(mc -> press(mc, hub(mc).debugMenu())).waitTicks(20);
        capture(s, "ui-f-menu");
        // Menu item 0 is Reset this mod; twoMods() uses item 1, Reset all mods. After Done the file
        // must still hold its "tune" block.
        s.run(mc -> press(mc, hub(mc).debugMenuItem(0))).waitTicks(10)
            .check("ui: Reset this mod restores the defaults", mc -> Config.get().cubes ? "cubes still on" : null)
            .run(mc -> press(mc, hub(mc).debugDone())).waitTicks(10)
            .check("ui: Done closes the screen", mc -> mc.gui.screen() == null ? null : "screen " + mc.gui.screen())
            .check("ui: the feel numbers stay in the file",
                mc -> file().contains("\"tune\":{") && file().contains("\"pop.start\":") ? null : file());
    }

    // What act1's button was given, and how often it was pressed.
    private static final Screen[] seen = new Screen[1];
    private static final int[] pressed = new int[1];

    /**
     * Builds a test action row whose callback counts the press, keeps the screen it was handed,
     * registers act1 and act2 as extra rows for the mod and opens a blank child screen. Because it
     * calls act1() again, each press registers fresh Setting objects instead of reusing this one.
     */
    private static Setting act1() {
        return Setting.action("act1", "Test action", "A row with a button that opens a child screen.", "Open",
            scr -> {
                pressed[0]++;
                seen[0] = scr;
                // Adds a second action row while the child screen is open.
                ProfetSettings.debugExtra("snappy_blocks", new Setting[] {act1(), act2()});
                Minecraft.getInstance().gui.setScreen(
                    new Screen(Component.literal("child")) {
                    });
            });
    }

    /**
     * An action row with a button that does nothing; it only shows that a row added while the
     * child screen was open appears on return.
     */
    private static Setting act2() {
        return Setting.action("act2", "Second action", "Appears after the child screen returned.", "Go", scr -> {
        });
    }

    /**
     * The lock: a locked mod shows a note, no reset arrow, and its controls,
     * Quick setup buttons, reset menu item and action buttons do nothing, while
     * hovering a preset still previews it. After unlocking, an action button
     * opens its child screen and returning rebuilds the mod's rows.
     */
    private static void lockAndActions(Script s) {
        // JSON of the config just before locking; every locked action must leave the config equal
        // to this text.
        String[] before = new String[1];
        s.run(mc -> {
            Config.get().intensity = 150;
            // The press counter is zeroed so the locked press can be checked against 0 and the
            // unlocked one against 1.
            pressed[0] = 0;
            ProfetSettings.debugExtra("snappy_blocks", new Setting[] {act1()});
            mc.gui.setScreen(ConfigScreens.create(null));
        }).waitTicks(30)
            .check("lock: an action row is listed with its button and is never a changed or listed value", mc -> {
                Setting a = hub(mc).debugSelected().find("act1");
                boolean listed = false;
                for (Setting o : hub(mc).debugSelected().all()) listed |= o.key.equals("act1");
                // An action row must have a clickable point, yet not appear in all() and not be
                // found by find().
                return hub(mc).debugPoint("act1", -1) != null && !listed && a == null ? null
                    : "point " + hub(mc).debugPoint("act1", -1) + " listed " + listed;
            })
            .check("lock: an unlocked mod has no lock note", mc -> hub(mc).debugHasLockNote() ? "note shown" : null)
            .run(mc -> {
                before[0] = new Gson().toJson(Config.get());
                // A non-null message locks every mod; the debugLockAll(null) call further down
                // unlocks them.
                ProfetSettings.debugLockAll("Set by the server: you can look, not change.");
            }).waitTicks(15)
            .check("lock: the note shows once at the top of the list",
                mc -> hub(mc).debugHasLockNote() ? null : "no note");
        capture(s, "ui-lock-a-top");
        s.run(mc -> hub(mc).debugRevealRow("intensity")).waitTicks(6);
        capture(s, "ui-lock-b-rows");
        s.check("lock: a changed locked row has no reset arrow",
            mc -> hub(mc).debugReset("intensity") == null ? null : "reset arrow shown");
        // A switch, a slider and a choice arrow.
        click(s, "cubes", -1);
        click(s, "intensity", 0);
        click(s, "placeEffect", 1);
        s.check("lock: clicks on locked controls change nothing",
            mc -> before[0].equals(new Gson().toJson(Config.get())) ? null : "config " + new Gson().toJson(Config.get()))
            .run(mc -> hub(mc).debugScroll(0)).waitTicks(6)
            .run(mc -> hub(mc).debugHover(
                hub(mc).debugPresetPoint(1)[0], hub(mc).debugPresetPoint(1)[1]))
            .waitTicks(12)
            .check("lock: hovering a locked Quick setup button still shows its preview",
                mc -> "preset.calm".equals(hub(mc).debugPreviewKind())
                    && "Calm".equals(hub(mc).debugPreviewTitle()) ? null
                        : "preview " + hub(mc).debugPreviewKind()
                            + " / " + hub(mc).debugPreviewTitle())
            .run(mc -> press(mc, hub(mc).debugPreset(0))).waitTicks(15)
            .check("lock: the Quick setup buttons do nothing",
                mc -> before[0].equals(new Gson().toJson(Config.get())) ? null : "config " + new Gson().toJson(Config.get()))
            .run(mc -> press(mc, hub(mc).debugMenu())).waitTicks(10)
            .run(mc -> press(mc, hub(mc).debugMenuItem(0))).waitTicks(10)
            .check("lock: Reset this mod does nothing",
                mc -> before[0].equals(new Gson().toJson(Config.get())) ? null : "config " + new Gson().toJson(Config.get()))
            .run(mc -> hub(mc).debugRevealRow("act1")).waitTicks(6)
            .run(mc -> press(mc, hub(mc).debugPoint("act1", -1))).waitTicks(10)
            .check("lock: a locked action button does nothing",
                mc -> pressed[0] == 0 && ProfetSettings.isScreen(mc.gui.screen())
                    ? null : "pressed " + pressed[0]);
        // Unlocking with null must remove the note and bring the reset arrow back.
        s.run(mc -> ProfetSettings.debugLockAll(null)).waitTicks(15)
            .check("lock: unlocking removes the note",
                mc -> hub(mc).debugHasLockNote() ? "note still shown" : null)
            .check("lock: unlocking brings the reset arrow back", mc -> {
                hub(mc).debugRevealRow("intensity");
                return null; // the arrow is checked a few ticks later
            })
            .waitTicks(4)
            .check("lock: reset arrow is back",
                mc -> hub(mc).debugReset("intensity") != null ? null : "no reset arrow");

        // And unlocked editing works again.
        click(s, "cubes", -1);
        s.check("lock: a click works again after unlocking",
            mc -> Config.get().cubes != Boolean.parseBoolean(
                before[0].replaceAll(".*\"cubes\":(true|false).*", "$1")) ? null : "cubes did not change");
        click(s, "cubes", -1); // back to the opening value

        // The action button, now unlocked.
        s.run(mc -> hub(mc).debugRevealRow("act1")).waitTicks(6)
            .run(mc -> press(mc, hub(mc).debugPoint("act1", -1)))
            .waitTicks(15)
            .check("action: the button calls onPress with the hub screen and the child opens",
                mc -> pressed[0] == 1 && seen[0] != null
                    && ProfetSettings.isScreen(seen[0]) && mc.gui.screen() != seen[0]
                        ? null : "pressed " + pressed[0] + " screen " + mc.gui.screen());
        // Returning rebuilds the mod's rows: act2 now exists.
        s.run(mc -> mc.gui.setScreen(seen[0])).waitTicks(20)
            .run(mc -> hub(mc).debugRevealRow("act2")).waitTicks(6)
            .check("action: returning from the child rebuilds the mod's rows (a row added meanwhile appears)",
                mc -> hub(mc).debugPoint("act2", -1) != null ? null : "no act2 row")
            .check("action: the same mod stays selected after the return",
                mc -> hub(mc).debugSelected().id.equals("snappy_blocks") ? null
                    : "selected " + hub(mc).debugSelected().id);
        // Cleanup: the extra rows belong to the test alone.
        s.run(mc -> {
            // An empty array clears the extra rows so later sections see only the mod's own
            // settings.
            ProfetSettings.debugExtra("snappy_blocks", new Setting[0]);
            reset();
            mc.gui.setScreen(null);
        });
    }

    /**
     * Scrolls to the top, presses the preset at index and checks the whole Config against the
     * given predicate, printing the config as JSON when it fails.
     */
    private static void preset(Script s, int index, String name, Function<Config, Boolean> want) {
        s.run(mc -> hub(mc).debugScroll(0)).waitTicks(6) // presets sit at the top of the settings
            .run(mc -> press(mc, hub(mc).debugPreset(index))).waitTicks(20)
            .check("ui: Quick setup " + name, mc -> want.apply(Config.get()) ? null : "config " + new Gson().toJson(Config.get()));
    }

    /** Changes many options, then Cancel: every option and the file go back and the screen closes. */
    private static void cancel(Script s) {
        s.run(mc -> {
            // These two values are saved to the file before the hub opens, so they become what
            // Cancel must restore.
            Config.get().intensity = 80;
            Config.get().pulse = false;
            Config.save();
            opening = new Gson().toJson(Config.get());
            mc.gui.setScreen(ConfigScreens.create(null));
        }).waitTicks(30);
        // Each switch is clicked once, so every switch ends opposite to its saved value.
        for (String key : SWITCHES.split(" ")) click(s, key, -1);
        click(s, "pulseStyle", 1);
        click(s, "breakStyle", 1);
        click(s, "breakStrength", 1);
        click(s, "pulseStrength", 1);
        click(s, "intensity", 1);
        // Guards the Cancel checks: with nothing changed they would pass without testing anything.
        s.check("ui: options changed before Cancel", mc -> opening.equals(new Gson().toJson(Config.get())) ? "nothing changed" : null)
            .run(mc -> press(mc, hub(mc).debugCancel())).waitTicks(10)
            .check("ui: Cancel puts every option back", mc -> opening.equals(new Gson().toJson(Config.get()))
                ? null
                : "config " + new Gson().toJson(Config.get()))
            .check("ui: Cancel writes the old values to the file", mc -> file().contains("\"intensity\":80") && file().contains("\"pulse\":false") && file().contains("\"enabled\":true") ? null
                : file())
            .check("ui: Cancel closes the screen", mc -> mc.gui.screen() == null ? null : "screen " + mc.gui.screen())
            .run(mc -> reset());
    }

    /**
     * The "Report bug" modal: the footer button, typing into its boxes, the
     * diagnostic body, redaction and the pre-filled GitHub issue link. The
     * browser opener is replaced by a recorder, so no real browser opens.
     */
    private static void bugReport(Script s) {
        // Collects every URI the hub asks to open, while the real opener is kept in prevOpener to
        // be put back later.
        List<URI> opened = new ArrayList<>();
        @SuppressWarnings("unchecked")
        Consumer<URI>[] prevOpener = new Consumer[1];
        s.run(mc -> {
            gui(mc, 2);
            // Clears any stored bug report state so the modal opens fresh.
            ProfetSettings.debugResetBugState();
            mc.gui.setScreen(ConfigScreens.create(null));
            // Record the URIs instead of opening them, and clear the report endpoint.
            prevOpener[0] = ProfetSettings.uriOpener;
            ProfetSettings.reportEndpoint = "";
            // From here every link the hub opens is added to the list instead.
            ProfetSettings.uriOpener = opened::add;
            opened.clear();
        }).waitTicks(20)
            .check("bug: Report bug button sits in footer left of Cancel", mc -> {
                int[] b = hub(mc).debugBugButton();
                int[] c = hub(mc).debugCancel();
                // The bug button must be more than 20 units to the left of Cancel's x.
                return b != null && b[0] < c[0] - 20 ? null : "bug=" + Arrays.toString(b) + " cancel=" + Arrays.toString(c);
            })
            .run(mc -> press(mc, hub(mc).debugBugButton())).waitTicks(20)
            .check("bug: clicking Report bug opens the modal", mc -> hub(mc).debugBugModalOpen() ? null : "modal did not open");
        capture(s, "ui-bug-modal");
        // Types a title and a description into their boxes.
        s.run(mc -> {
            int[] tp = hub(mc).debugBugTitle();
            click(mc, tp[0], tp[1]);
            // Characters go in one at a time through UiInput.type, as keyboard input would.
            for (char ch : "Pop glitch".toCharArray()) UiInput.type(mc, ch);
            int[] dp = hub(mc).debugBugDesc();
            click(mc, dp[0], dp[1]);
            for (char ch : "Block blinks once.".toCharArray()) UiInput.type(mc, ch);
        }).waitTicks(10)
            .check("bug: focused text box turns on the game's text input (SDL)", mc -> {
                if (!hub(mc).debugTextInputOn()) return "screen did not claim text input";
                return UiInput.textInput(mc, "textInputEnabled", "TextInputManager.textInputEnabled=false");
            })
            .check("bug: diagnostic body has mod, MC version, loader, and mods", mc -> {
                String body = hub(mc).debugBugBody();
                if (!body.contains("Snappy Blocks")) return "missing mod name";
                if (!body.contains(UiInput.versionName())) return "missing MC version";
                if (!body.contains("Installed mods")) return "missing mods section";
                if (!body.contains("Block blinks once.")) return "missing typed description";
                if (!body.contains("## Settings")) return "missing settings section";
                // No absolute home path.
                String home = System.getProperty("user.home", "");
                // The check is skipped when user.home is empty, since every body contains the
                // empty string.
                if (!home.isEmpty() && body.contains(home)) return "home path leaked";
                return null;
            })
            .check("bug: redaction hides player name, uuid, ip, token; keeps 4-part versions", mc -> {
                User u = mc.getUser();
                // Mixes the player's own name and profile id with addresses, a token and a
                // four-part version in one line of text.
                String in = "Setting user: " + u.getName() + " " + u.getProfileId()
                    + " /203.0.113.7:25565 to 198.51.100.2 --accessToken abc.def mod 1.2.3.4 ok";
                String out = BugDiagnostics.redact(in);
                // Names of two characters or fewer are not checked, since such short text can
                // appear elsewhere in the output.
                if (u.getName().length() > 2 && out.contains(u.getName())) return out;
                if (out.contains(u.getProfileId().toString()) || out.contains("203.0.113.7")
                    || out.contains("198.51.100.2") || out.contains("abc.def")) return out;
                // The redaction must leave the four-part version number in the output.
                return out.contains("1.2.3.4") ? null : "version redacted: " + out;
            })
            .run(mc -> press(mc, hub(mc).debugBugSend())).waitTicks(10)
            .check("bug: Open on GitHub emits pre-filled GitHub issue URL", mc -> {
                // Put back before any return, so the real opener is restored whether this check
                // passes or fails.
                ProfetSettings.uriOpener = prevOpener[0]; // real opener back for later
                if (opened.size() != 1) return "opened=" + opened.size();
                String u = opened.get(0).toString();
                if (!u.startsWith("https://github.com/example-dev/snappy-blocks/issues/new?")) return "url=" + u;
                // The URL-encoded title must begin with a bracketed part and end with the typed
                // title.
                if (!u.contains("title=%5B") || !u.contains("%5D%20Pop%20glitch")) return "title not [version] Pop glitch: " + u;
                if (!u.contains("labels=bug")) return "missing bug label in url: " + u;
                return null;
            })
            .run(mc -> UiInput.escape(hub(mc))).waitTicks(10)
            .check("bug: Escape closes modal and returns to settings",
                mc -> !hub(mc).debugBugModalOpen() && ProfetSettings.isScreen(mc.gui.screen())
                    ? null : "modal=" + hub(mc).debugBugModalOpen());
        // bugDirect runs first and leaves its modal closed; bugV2 then opens the modal again
        // itself.
        bugDirect(s);
        bugV2(s);
    }

    /**
     * Tests the guided form: Send disabled while empty, fields as report sections, the version in
     * the title, the exact-text view, drafts kept across a reload and a crash draft dropped. Like
     * bugReport it swaps the link opener for a recorder and puts the real one back at the end.
     */
    private static void bugV2(Script s) {
        List<URI> opened = new ArrayList<>();
        @SuppressWarnings("unchecked")
        Consumer<URI>[] prevOpener = new Consumer[1];
        s.run(mc -> {
            prevOpener[0] = ProfetSettings.uriOpener;
            ProfetSettings.uriOpener = opened::add;
            ProfetSettings.reportEndpoint = "";
        });
        // The modal opens with empty fields and a greyed-out Send.
        s.run(mc -> press(mc, hub(mc).debugBugButton())).waitTicks(10)
            .check("bug v2: Send is greyed out while every field is empty", mc -> {
                String[] f = hub(mc).debugBugFields();
                if (!String.join("", f).isEmpty()) return "fields not empty: " + String.join("|", f);
                return hub(mc).debugBugSendEnabled() ? "send enabled" : null;
            })
            // Pressing a greyed Send does nothing: no status line, no open.
            .run(mc -> press(mc, hub(mc).debugBugSend())).waitTicks(5)
            .check("bug v2: pressing greyed Send does nothing (no error)",
                mc -> opened.isEmpty() && hub(mc).debugBugStatus().isEmpty()
                    ? null : "opened=" + opened + " status=" + hub(mc).debugBugStatus())
            // Filled fields turn Send on and become the report's sections.
            .run(mc -> hub(mc).debugSetBugDraft(
                "Guided", "It blinks.", "1. Place stone\n2. Look at it", "No blink"))
            .waitTicks(5)
            .check("bug v2: Send turns on with text", mc -> hub(mc).debugBugSendEnabled() ? null : "still greyed")
            .check("bug v2: guided fields become report sections", mc -> {
                String b = hub(mc).debugBugBody();
                for (String want : new String[] {"### What happened\nIt blinks.",
                    "### Steps to reproduce\n1. Place stone\n2. Look at it",
                    "### Expected\nNo blink"}) {
                    if (!b.contains(want)) return "missing " + want.replace("\n", "/");
                }
                return null;
            })
            .check("bug v2: the issue title starts with the mod version", mc -> {
                String u = hub(mc).debugBugUrl();
                String v = ProfetSettings.modVersion("snappy_blocks");
                // The URL is cut to 160 characters in the failure message to keep the log short.
                return u.contains("title=%5B" + v) ? null : "version " + v + " not in " + u.substring(0, Math.min(160, u.length()));
            })
            .run(mc -> {
                int[] tp = hub(mc).debugBugTitle();
                click(mc, tp[0], tp[1]);
            }).waitTicks(5)
            .check("bug v2: the IME popup area follows the caret",
                mc -> UiInput.textInput(mc, "hasTextInputArea", "no text input area set"))
            // A long description, then the exact-text view.
            .run(mc -> hub(mc).debugSetBugDraft("Guided",
                "It blinks. " + "x".repeat(1250), "1. Place stone\n2. Look at it", "No blink"));
        capture(s, "ui-bug-fields");
        s.run(mc -> press(mc, hub(mc).debugBugView())).waitTicks(10)
            .check("bug v2: View report shows the exact report, read-only", mc -> {
                if (!hub(mc).debugBugViewing()) return "not viewing";
                String t = hub(mc).debugBugViewText();
                if (!t.contains("Guided") || !t.contains("### Steps to reproduce")
                    || !t.contains("## Environment")) return "view text: " + t.substring(0, Math.min(200, t.length()));
                String home = System.getProperty("user.home", "");
                if (!home.isEmpty() && t.contains(home)) return "home path visible";
                return null;
            });
        capture(s, "ui-bug-view");
        // Escape returns to the editor.
        s.run(mc -> UiInput.escape(hub(mc))).waitTicks(5)
            .check("bug v2: Escape in the view goes back to editing",
                mc -> !hub(mc).debugBugViewing() && hub(mc).debugBugModalOpen()
                    ? null : "viewing=" + hub(mc).debugBugViewing());
        // Draft persistence: saved, reloaded from disk, and shown again.
        s.run(mc -> {
            // Saved before the screen closes, then the state is reloaded so the fields must come
            // back from disk rather than from memory.
            hub(mc).debugSetBugDraft("Kept", "Draft text", "Step one", "Expected one");
            hub(mc).debugSaveBugDraft();
            UiInput.escape(hub(mc));
            mc.gui.setScreen(null);
            ProfetSettings.debugReloadBugState();
        }).waitTicks(5)
            .run(mc -> mc.gui.setScreen(ConfigScreens.create(null))).waitTicks(10)
            .run(mc -> press(mc, hub(mc).debugBugButton())).waitTicks(10)
            .check("bug v2: the draft survives a restart (read back from disk)", mc -> {
                String[] f = hub(mc).debugBugFields();
                return f[0].equals("Kept") && f[1].equals("Draft text")
                    && f[2].equals("Step one") && f[3].equals("Expected one")
                    ? null : String.join("|", f);
            });
        // The Ko-fi button and the page it opens.
        s.run(mc -> {
            // Clears the draft so the Ko-fi step and the crash-draft step start with empty fields.
            hub(mc).debugSetBugDraft("", "", "", "");
            UiInput.escape(hub(mc));
            opened.clear();
        }).waitTicks(5)
            .check("bug v2: Ko-fi button sits in the footer",
                mc -> hub(mc).debugKofi() != null ? null : "no Ko-fi button")
            .run(mc -> press(mc, hub(mc).debugKofi())).waitTicks(5)
            .check("bug v2: Ko-fi opens ko-fi.com/exampledev",
                mc -> opened.size() == 1 && opened.get(0).toString().equals("https://ko-fi.com/exampledev")
                    ? null : "opened=" + opened);
        // An untouched crash-prompt draft is dropped when reloaded.
        s.run(mc -> {
            mc.gui.setScreen(null);
            // Starts the crash-draft case from a clean bug state.
            ProfetSettings.debugResetBugState();
        }).run(mc -> mc.gui.setScreen(ConfigScreens.create(null))).waitTicks(10)
            .run(mc -> press(mc, hub(mc).debugBugButton())).waitTicks(10)
            .run(mc -> {
                // This title and description, left untouched and then reloaded, must not come
                // back.
                hub(mc).debugSetBugDraft("Crash: Unexpected error", "The game crashed.", "", "");
                hub(mc).debugSaveBugDraft();
                UiInput.escape(hub(mc));
                mc.gui.setScreen(null);
                ProfetSettings.debugReloadBugState();
            })
            .waitTicks(5)
            .run(mc -> mc.gui.setScreen(ConfigScreens.create(null))).waitTicks(10)
            .run(mc -> press(mc, hub(mc).debugBugButton())).waitTicks(10)
            .check("bug v2: an untouched crash prompt draft is dropped", mc -> {
                String[] f = hub(mc).debugBugFields();
                return String.join("", f).isEmpty() ? null : "kept " + String.join("|", f);
            });
        // Cleanup: no open modal, the real opener back, no stray draft.
        s.run(mc -> {
            UiInput.escape(hub(mc));
            mc.gui.setScreen(null);
        }).run(mc -> {
            ProfetSettings.uriOpener = prevOpener[0];
            ProfetSettings.debugResetBugState();
        });
    }

    /**
     * Sends a report straight to a local HTTP server and checks what it receives, the report
     * number the modal shows, that a second press sends nothing more, and the fallback when the
     * server cannot be reached. The server records each request as its user-agent, a newline, then
     * the body.
     */
    private static void bugDirect(Script s) {
        List<String> got = new ArrayList<>();
        HttpServer[] srv = new HttpServer[1];
        List<URI> opened = new ArrayList<>();
        @SuppressWarnings("unchecked")
        Consumer<URI>[] prevOpener = new Consumer[1];
        s.run(mc -> {
            // A local stub report server that records each request.
            try {
                // Port 0 lets the system pick a free port, read back below to build the endpoint
                // address.
                srv[0] = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            srv[0].createContext("/v1/report", exchange -> {
                got.add(exchange.getRequestHeaders().getFirst("user-agent") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A fixed success reply carrying report number 42, which the later check looks
                // for.
                byte[] out = "{\"ok\":true,\"number\":42,\"url\":\"https://github.com/x/y/issues/42\"}".getBytes();
                exchange.getResponseHeaders().add("content-type", "application/json");
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            });
            srv[0].start();
            ProfetSettings.reportEndpoint = "http://127.0.0.1:" + srv[0].getAddress().getPort() + "/v1/report";
            prevOpener[0] = ProfetSettings.uriOpener;
            ProfetSettings.uriOpener = opened::add;
        }).run(mc -> press(mc, hub(mc).debugBugButton())).waitTicks(10)
            .run(mc -> hub(mc).debugSetBugDraft("Direct send", "Sent from inside the game."))
            .run(mc -> press(mc, hub(mc).debugBugSend())).waitTicks(40)
            .check("bug: Send report posts to the report server in game", mc -> {
                if (got.size() != 1) return "requests=" + got.size() + " status=" + hub(mc).debugBugStatus();
                String r = got.get(0);
                if (!r.startsWith("ProfetSettings/")) return "user-agent: " + r.lines().findFirst().orElse("");
                JsonObject o = JsonParser.parseString(
                    r.substring(r.indexOf('\n') + 1)).getAsJsonObject();
                if (!o.get("mod").getAsString().equals("snappy_blocks")) return "mod " + o.get("mod");
                // The title must be a bracketed non-empty part, a space, then the typed title.
                if (!o.get("title").getAsString().matches("\\[[^\\]]+\\] Direct send")) return "title " + o.get("title");
                if (!o.get("body").getAsString().contains("Sent from inside the game.")) return "body";
                return opened.isEmpty() ? null : "browser opened"; // a sent report opens no browser
            })
            .check("bug: the modal shows the report number and locks Send",
                mc -> hub(mc).debugBugSentNumber() == 42 && hub(mc).debugBugStatus().contains("42")
                    ? null : "status=" + hub(mc).debugBugStatus());
        capture(s, "ui-bug-sent");
        // After a successful send the button is locked, so the server must still have exactly one
        // request.
        s.run(mc -> press(mc, hub(mc).debugBugSend())).waitTicks(20)
            .check("bug: a second press does not send again",
                mc -> got.size() == 1 ? null : "requests=" + got.size())
            // An unreachable server: the report is copied and GitHub is offered.
            .run(mc -> {
                UiInput.escape(hub(mc));
                srv[0].stop(0);
                ProfetSettings.reportEndpoint = "http://127.0.0.1:1/v1/report"; // connection refused
                // The clipboard is emptied so the check below proves the failed send copied the
                // report.
                mc.keyboardHandler.setClipboard("");
            })
            .waitTicks(5)
            .run(mc -> press(mc, hub(mc).debugBugButton())).waitTicks(10)
            .run(mc -> hub(mc).debugSetBugDraft("Offline", "No server here."))
            .run(mc -> press(mc, hub(mc).debugBugSend())).waitTicks(60)
            .check("bug: unreachable server copies the report and offers GitHub", mc -> {
                return !hub(mc).debugBugSending() && hub(mc).debugBugSentNumber() == 0
                    && mc.keyboardHandler.getClipboard().contains("No server here.")
                    ? null : "status=" + hub(mc).debugBugStatus() + " sending=" + hub(mc).debugBugSending();
            })
            .run(mc -> press(mc, hub(mc).debugBugSend())).waitTicks(10)
            .check("bug: after a failed send, the button opens GitHub", mc -> {
                // Restored in the check, before the return, so later sections get the real opener
                // and no endpoint whatever the result.
                ProfetSettings.uriOpener = prevOpener[0];
                ProfetSettings.reportEndpoint = "";
                return opened.size() == 1 && opened.get(0).toString().contains("/issues/new?")
                    ? null : "opened=" + opened;
            })
            .run(mc -> UiInput.escape(hub(mc)));
    }

    /**
     * Runs only when the tidypockets mod is loaded; tidy() is read while the script is built, so
     * without it no steps are queued. It changes an option in each mod and checks Cancel restores
     * both and returns to the parent screen, then checks Reset all mods.
     */
    private static void twoMods(Script s) {
        if (!tidy()) return;
        s.run(mc -> {
            reset();
            opening = new Gson().toJson(Config.get());
            openingTidy = tidyFile();
            // A pause screen stands in as the parent, so the check after Cancel can tell the hub
            // returned to it.
            mc.gui.setScreen(new PauseScreen(true)); // the parent Cancel returns to
        }).waitTicks(15);
        // The current screen, the pause screen, is passed as the hub's parent.
        s.run(mc -> mc.gui.setScreen(ConfigScreens.create(mc.gui.screen())));
        s.waitTicks(30)
            .check("two mods: both are listed", mc -> {
                List<String> ids = hub(mc).debugMods().stream().map(m -> m.id).toList();
                return ids.equals(List.of("snappy_blocks", "tidypockets")) ? null : "mods " + ids;
            })
            .run(mc -> openingTidyValues = values(hub(mc), "tidypockets"));
        capture(s, "ui-two-a-snappy");
        // An option of each mod changed, then Cancel puts both back.
        click(s, "calm", -1); // Snappy Blocks already selected
        selectMod(s, "tidypockets");
        capture(s, "ui-two-b-tidy");
        click(s, "sortSound", -1);
        click(s, "wheelInvert", -1);
        // Both mods must differ from their snapshots, the tidypockets one in both its in-hub
        // values and its file.
        s.check("two mods: an option of each changed", mc -> Config.get().calm && !values(hub(mc), "tidypockets").equals(openingTidyValues) && !tidyFile()
            .equals(openingTidy) ? null : "calm " + Config.get().calm);
        selectMod(s, "snappy_blocks");
        capture(s, "ui-two-c-badges");
        // Keeps the mod list before Cancel closes the hub, so the tidypockets values can still be
        // read through their getters afterwards.
        List<ModDef> kept = new ArrayList<>();
        s.run(mc -> {
                kept.clear();
                kept.addAll(hub(mc).debugMods());
                press(mc, hub(mc).debugCancel());
            }).waitTicks(10)
            .check("two mods: Cancel puts Snappy Blocks back",
                mc -> opening.equals(new Gson().toJson(Config.get()))
                    ? null : "config " + new Gson().toJson(Config.get()))
            .check("two mods: Cancel puts Tidy Pockets back", mc -> {
                List<Object> now = new ArrayList<>();
                for (ModDef m : kept) if (m.id.equals("tidypockets")) for (Setting o : m.all()) now.add(o.get.get());
                // Values are compared in ModDef order, and the files are compared as parsed JSON.
                return now.equals(openingTidyValues) && json(tidyFile()).equals(json(openingTidy))
                    ? null : "tidy file " + tidyFile();
            })
            .check("two mods: Cancel returns to the Game Menu",
                mc -> mc.gui.screen() instanceof PauseScreen
                    ? null : "screen " + mc.gui.screen());
        // A fresh hub with no parent for the Reset all mods case.
        s.run(mc -> mc.gui.setScreen(ConfigScreens.create(null))).waitTicks(30);
        // Reset all mods resets both.
        click(s, "pickup", -1); // Snappy Blocks
        selectMod(s, "tidypockets");
        click(s, "sortSound", -1); // Tidy Pockets
        s.run(mc -> press(mc, hub(mc).debugMenu())).waitTicks(20)
            .run(mc -> press(mc, hub(mc).debugMenuItem(1))) // Reset all mods
            .waitTicks(10)
            .check("two mods: Reset all mods resets both", mc -> {
                // Every listed mod must report no changed settings after the reset.
                for (ModDef m : hub(mc).debugMods()) if (m.changedCount() != 0) return m.id + " still changed";
                return null;
            })
            .run(mc -> press(mc, hub(mc).debugCancel()))
            .waitTicks(10);
    }

    /** Clicks a mod in the mod list and checks it is selected. */
    private static void selectMod(Script s, String id) {
        s.run(mc -> {
            int[] p = hub(mc).debugModPoint(id);
            click(mc, p[0], p[1]);
        })
            .waitTicks(30)
            .check("two mods: the list selects " + id, mc -> hub(mc).debugSelected().id.equals(id) ? null : "selected " + hub(mc).debugSelected().id);
    }

    // Helpers.

    private static boolean tidy() {
        // Asks the platform layer whether the tidypockets mod is loaded.
        return SnappyBlocks.platform().isModLoaded("tidypockets");
    }

    /**
     * Copies each listed option from a new Config into the live one and saves, so later checks
     * start from defaults. Config fields that are not listed here keep whatever value they had.
     */
    private static void reset() {
        Config c = Config.get();
        Config d = new Config();
        c.enabled = d.enabled;
        c.pop = d.pop;
        c.popStyle = d.popStyle;
        c.popSpeed = d.popSpeed;
        c.pulseSpeed = d.pulseSpeed;
        c.breakSpeed = d.breakSpeed;
        c.landingStyle = d.landingStyle;
        c.pulse = d.pulse;
        c.pulseStyle = d.pulseStyle;
        c.pulseStrength = d.pulseStrength;
        c.burst = d.burst;
        c.breakStyle = d.breakStyle;
        c.breakStrength = d.breakStrength;
        c.chips = d.chips;
        c.placeEffect = d.placeEffect;
        c.placeStrength = d.placeStrength;
        c.cubes = d.cubes;
        c.items = d.items;
        c.pickup = d.pickup;
        c.intensity = d.intensity;
        c.calm = d.calm;
        Config.save();
    }

    /** Raw contents of a file in the game's config folder ("" when it cannot be read). */
    private static String read(String name) {
        Path f = SnappyBlocks.platform().configDir().resolve(name);
        try {
            return Files.readString(f);
        } catch (IOException e) {
            return "";
        }
    }

    /** The mod's file with whitespace removed, for substring assertions. */
    private static String file() {
        // Every whitespace character is removed, so the substring checks must write JSON with no
        // spaces, such as "pulseSpeed":25.
        return read("snappy_blocks.json").replaceAll("\\s", "");
    }

    private static String tidyFile() {
        return read("tidypockets.json");
    }

    /** Parses config text as JSON so file comparisons ignore formatting and key order. */
    private static Object json(String text) {
        // A missing or unreadable file gives "", which parses as an empty object.
        return JsonParser.parseString(text.isEmpty() ? "{}" : text);
    }

    private static void gui(Minecraft mc, int scale) {
        // The scale only takes effect once UiInput.resize has run.
        mc.options.guiScale().set(scale);
        UiInput.resize(mc);
    }

    private static void capture(Script s, String name) {
        // Starts a one-frame capture and gives it three ticks before the next step.
        s.run(mc -> SelfTest.startCapture(name, 1)).waitTicks(3);
    }

    private static ProfetSettingsScreen hub(Minecraft mc) {
        // Every caller expects the hub to be showing; any other screen throws ClassCastException
        // here.
        return (ProfetSettingsScreen) mc.gui.screen();
    }

    /** The current values of every setting of one mod in the hub. */
    private static List<Object> values(ProfetSettingsScreen hub, String id) {
        // Stays empty when no mod has the id, and would list values twice if the id appeared
        // twice.
        List<Object> out = new ArrayList<>();
        for (ModDef m : hub.debugMods()) {
            if (m.id.equals(id)) {
                for (Setting o : m.all()) {
                    out.add(o.get.get());
                }
            }
        }
        return out;
    }

    private static Setting setting(Minecraft mc, String id, String key) {
        for (ModDef m : hub(mc).debugMods()) {
            if (m.id.equals(id)) {
                // The result is null when the mod has no setting with this key.
                return m.find(key);
            }
        }
        // Thrown when the hub lists no mod with this id.
        throw new IllegalStateException("no mod " + id);
    }

    /** The screen's golem buttons. */
    static List<Button> golems(Minecraft mc) {
        // Matches by simple class name, so only buttons of a class named GolemButton are kept.
        List<Button> out = new ArrayList<>();
        for (GuiEventListener w : mc.gui.screen().children()) {
            if (w instanceof Button b && b.getClass().getSimpleName().equals("GolemButton")) {
                out.add(b);
            }
        }
        return out;
    }

    private static void click(Minecraft mc, int guiX, int guiY) {
        UiInput.click(mc, guiX, guiY);
    }

    /** Reveals the option's row, then clicks its control at {@code frac}. */
    private static void click(Script s, String key, float frac) {
        // Four ticks after revealing let the row settle before its point is read; fifteen ticks
        // afterwards let the click take effect.
        s.run(mc -> hub(mc).debugRevealRow(key)).waitTicks(4).run(mc -> {
            int[] p = hub(mc).debugPoint(key, frac);
            // Fails the step loudly rather than clicking at a wrong place when the row has no
            // control at this point.
            if (p == null) {
                throw new IllegalStateException("no control for " + key);
            }
            click(mc, p[0], p[1]);
        }).waitTicks(15);
    }

    private static void press(Minecraft mc, int[] p) {
        // A control the hub did not report, such as a hidden reset arrow, comes back as null and
        // stops the step here.
        if (p == null) {
            throw new IllegalStateException("nothing to press");
        }
        // A press and a release at the same point make one full click on the hub.
        hub(mc).debugPress(p[0], p[1]);
        hub(mc).debugRelease(p[0], p[1]);
    }
}
