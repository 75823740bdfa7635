/*
 * Holds ten composable lambdas for the touch screen UI, all created when this singleton object is
 * initialized, so every use shares one instance instead of building a new lambda each time. Each
 * private field wraps its block in composableLambdaInstance with a fixed integer key and tracked =
 * false. It then casts the result to Function3<RowScope, Composer, Int, Unit> for row-scoped
 * content, or to Function2<Composer, Int, Unit> for plain content. Code outside the object reaches
 * the lambdas only through the internal backtick-named fields at the end. Most blocks draw one
 * Text whose string comes from uiText, given a resource id and an inline literal; the suppression
 * covers the unchecked casts.
 */
@file:Suppress("TestFunctionName", "UNCHECKED_CAST")

package com.welrilio.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp
import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import com.welrilio.messenger.touch.TouchGestureSettings

/** Shared composable lambdas used by the touch screen UI. */
object `ComposableSingletons$TouchUiKt` {
    /**
     * The RowScope parameter is unused (bound to _), but it gives the lambda the three-argument
     * shape (RowScope, Composer, Int) that the cast below records. The resource id and literal
     * match lambda291907474 exactly.
     */
    private val lambda63308535 =
        composableLambdaInstance(
            key = 63308535,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text(
                    text =
                        uiText(
                            R.string.copy_e2ce86b38fd5,
                            "\u041f\u043e\u043d\u044f\u0442\u043d\u043e",
                        ),
                )
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Plain two-argument content: a literal "?" in TouchSage at 22 sp. It does not go through
     * uiText, so it has no resource id.
     */
    private val lambda1166053571 =
        composableLambdaInstance(
            key = 1166053571,
            tracked = false,
            block = @Composable {
                Text("?", color = TouchSage, fontSize = 22.sp)
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * A single escaped glyph at 32 sp in the default color; like the "?" lambda, it bypasses
     * uiText.
     */
    private val lambda1701560876 =
        composableLambdaInstance(
            key = 1701560876,
            tracked = false,
            block = @Composable {
                Text("\u00D7", fontSize = 32.sp)
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * The key is negative (-1365468844) but this private name drops the sign, while the internal
     * accessor keeps it as lambda$-1365468844. Match the two by key, not by digits alone.
     */
    private val lambda1365468844 =
        composableLambdaInstance(
            key = -1365468844,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text(
                    text =
                        uiText(
                            R.string.copy_44ca11edfc06,
                            "\u041f\u0440\u0438\u043a\u043e\u0441\u043d\u0443\u0442\u044c\u0441\u044f",
                        ),
                    color = TouchInk,
                )
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Row-scoped label drawn in TouchPaper. The key 2134914279 is positive, so the private and
     * internal names match digit for digit.
     */
    private val lambda2134914279 =
        composableLambdaInstance(
            key = 2134914279,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text(
                    text =
                        uiText(
                            R.string.copy_d4fe5fffa3d6,
                            "\u041d\u0435 \u0441\u0435\u0439\u0447\u0430\u0441",
                        ),
                    color = TouchPaper,
                )
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The only Text in the object given an explicit 12 sp size, drawn in TouchSage. The literal
     * has no newline, so any line breaks come from the width the caller's layout provides.
     */
    private val lambda551969644 =
        composableLambdaInstance(
            key = -551969644,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text(
                    text =
                        uiText(
                            R.string.copy_9743aff6fec5,
                            "\u041a\u0430\u0441\u0430\u043d\u0438\u044f \u043F\u0440\u0435\u0440\u044B\u0432\u0430\u044E\u0442\u0441\u044F? \u041F\u0440\u043E\u0432\u0435\u0440\u044C \u0436\u0435\u0441\u0442\u044B \u0442\u0435\u043B\u0435\u0444\u043E\u043D\u0430",
                        ),
                    color = TouchSage,
                    fontSize = 12.sp,
                )
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The TouchGestureSettings device check picks one of two resource ids each time this block
     * runs. Both branches yield a String, so Text always gets exactly one label: true gives
     * copy_03edd2e15c8d and false gives copy_53b97805c229.
     */
    private val lambda235486576 =
        composableLambdaInstance(
            key = -235486576,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text(
                    text =
                        if (TouchGestureSettings.isXiaomi()) {
                            // Branch taken when the device check returns true.
                            uiText(
                                R.string.copy_03edd2e15c8d,
                                "\u041e\u0442\u043a\u0440\u044b\u0442\u044c Game Turbo",
                            )
                        } else {
                            // Branch for every other device.
                            uiText(
                                R.string.copy_53b97805c229,
                                "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0442\u0435\u043b\u0435\u0444\u043e\u043D\u0430",
                            )
                        },
                )
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Same resource id and literal as lambda63308535, under a different key. The two are separate
     * instances, so editing the string here does not change the other one.
     */
    private val lambda291907474 =
        composableLambdaInstance(
            key = 291907474,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text(
                    text =
                        uiText(
                            R.string.copy_e2ce86b38fd5,
                            "\u041f\u043e\u043d\u044f\u0442\u043d\u043e",
                        ),
                )
            },
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Plain content with default style; only the resource id and literal are set.
     */
    private val lambda1783771496 =
        composableLambdaInstance(
            key = -1783771496,
            tracked = false,
            block = @Composable {
                Text(
                    text =
                        uiText(
                            R.string.copy_a92337a1165d,
                            "\u0427\u0442\u043E\u0431\u044B \u043F\u0430\u043B\u044C\u0446\u044B \u043D\u0435 \u0442\u0435\u0440\u044F\u043B\u0438\u0441\u044C",
                        ),
                )
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * Builds one string from two uiText results joined with +. The if expression on the right of +
     * extends to the end of the argument, so whichever branch is chosen is appended as a whole.
     */
    private val lambda1520074471 =
        composableLambdaInstance(
            key = -1520074471,
            tracked = false,
            block = @Composable {
                // The three literal pieces join into two paragraphs: a \n and then a "\n" piece
                // leave a blank line between them. The trailing "\n\n" makes the device-specific
                // text that follows begin as a new paragraph; removing it would run the two texts
                // together.
                Text(
                    text =
                        uiText(
                            R.string.copy_75b7fea92028,
                            "\u0427\u0435\u043C \u0431\u044B\u0441\u0442\u0440\u0435\u0435 \u0432\u0435\u0434\u0451\u0448\u044C \u043F\u0430\u043B\u044C\u0446\u0430\u043C\u0438, \u0442\u0435\u043C \u0447\u0430\u0449\u0435 \u043C\u044F\u0433\u043A\u0438\u0439 \u043E\u0442\u043A\u043B\u0438\u043A. \u041E\u0442\u043F\u0435\u0447\u0430\u0442\u043A\u0438 \u0445\u0443\u0434\u043E\u0436\u0435\u0441\u0442\u0432\u0435\u043D\u043D\u044B\u0435: \u0441\u0435\u043D\u0441\u043E\u0440\u043D\u0443\u044E \u043F\u043B\u043E\u0449\u0430\u0434\u044C \u0438 \u043D\u0430\u0436\u0438\u043C \u043E\u043D\u0438 \u043D\u0435 \u0438\u0437\u043C\u0435\u0440\u044F\u044E\u0442.\n" +
                                "\n" +
                                "\u0422\u0435\u043B\u0435\u0444\u043E\u043D \u043C\u043E\u0436\u0435\u0442 \u0437\u0430\u0431\u0438\u0440\u0430\u0442\u044C \u0436\u0435\u0441\u0442\u044B \u043D\u0435\u0441\u043A\u043E\u043B\u044C\u043A\u0438\u043C\u0438 \u043F\u0430\u043B\u044C\u0446\u0430\u043C\u0438 \u0434\u043B\u044F \u0441\u043A\u0440\u0438\u043D\u0448\u043E\u0442\u0430. " +
                                "\u041D\u0430\u0441\u0442\u0440\u043E\u0439 \u0437\u0430\u0449\u0438\u0442\u0443 \u043E\u0434\u0438\u043D \u0440\u0430\u0437 \u043F\u0435\u0440\u0435\u0434 \u0441\u043B\u0435\u0434\u0443\u044E\u0449\u0438\u043C \u0441\u0435\u0430\u043D\u0441\u043E\u043C.\n\n",
                        ) +
                            if (TouchGestureSettings.isXiaomi()) {
                                // Used when the device check is true. The literal is split into +
                                // pieces only to keep line length down; none of the pieces
                                // contains a newline, so it renders as one paragraph.
                                uiText(
                                    R.string.copy_34f1cb67091c,
                                    "\u0412 Game Turbo \u0434\u043E\u0431\u0430\u0432\u044C shumIM " +
                                        "\u0447\u0435\u0440\u0435\u0437 \u00AB+\u00BB. " +
                                        "\u0417\u0430\u0442\u0435\u043C: \u2699 \u2192 Game DND \u2192 Enhanced experience " +
                                        "\u2192 Restrict screenshot gestures. \u0412 \u043D\u0435\u043A\u043E\u0442\u043E\u0440\u044B\u0445 " +
                                        "\u0432\u0435\u0440\u0441\u0438\u044F\u0445 \u044D\u0442\u043E \u043E\u0431\u0449\u0430\u044F \u043D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0430 \u0434\u043B\u044F " +
                                        "\u0432\u0441\u0435\u0445 \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0439 Game Turbo. " +
                                        "\u0415\u0441\u043B\u0438 \u043E\u0442\u043A\u0440\u043E\u044E\u0442\u0441\u044F \u043E\u0431\u044B\u0447\u043D\u044B\u0435 \u043D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0438, " +
                                        "\u043D\u0430\u0439\u0434\u0438 Game Turbo \u0432 \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0438 \u00AB\u0411\u0435\u0437\u043E\u043F\u0430\u0441\u043D\u043E\u0441\u0442\u044C\u00BB.",
                                )
                            } else {
                                // Used for every other device, built the same way from
                                // newline-free pieces.
                                uiText(
                                    R.string.copy_94e80b286ec8,
                                    "\u041E\u0433\u0440\u0430\u043D\u0438\u0447\u044C \u0436\u0435\u0441\u0442\u044B \u0441\u043A\u0440\u0438\u043D\u0448\u043E\u0442\u0430 " +
                                        "\u0434\u043B\u044F shumIM \u0432 \u0438\u0433\u0440\u043E\u0432\u043E\u043C \u0440\u0435\u0436\u0438\u043C\u0435 " +
                                        "\u0442\u0435\u043B\u0435\u0444\u043E\u043D\u0430 \u0438\u043B\u0438 \u043E\u0442\u043A\u043B\u044E\u0447\u0438 \u0438\u0445 " +
                                        "\u0432 \u043D\u0430\u0441\u0442\u0440\u043E\u0439\u043A\u0430\u0445. \u0418\u0449\u0438 \u00AB\u0416\u0435\u0441\u0442\u044B\u00BB, " +
                                        "\u00AB\u0421\u043A\u0440\u0438\u043D\u0448\u043E\u0442 " +
                                        "\u0442\u0440\u0435\u043C\u044F \u043F\u0430\u043B\u044C\u0446\u0430\u043C\u0438\u00BB \u0438\u043B\u0438 " +
                                        "\u0437\u0430\u0449\u0438\u0442\u0443 \u043E\u0442 \u0441\u043B\u0443\u0447\u0430\u0439\u043D\u044B\u0445 \u0436\u0435\u0441\u0442\u043E\u0432.",
                                )
                            },
                )
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * The internal accessors start here. Each keeps its key's sign in its name and points at one
     * private field. The private fields are declared earlier and so are initialized first, which
     * means these reads always see a built lambda.
     */
    internal val `lambda$63308535`: Function3<RowScope, Composer, Int, Unit> = lambda63308535

    /**
     * Exposes the "?" glyph lambda.
     */
    internal val `lambda$1166053571`: Function2<Composer, Int, Unit> = lambda1166053571

    /**
     * Exposes the 32 sp glyph lambda.
     */
    internal val `lambda$1701560876`: Function2<Composer, Int, Unit> = lambda1701560876

    /**
     * Maps the negative key -1365468844 to the private field lambda1365468844.
     */
    internal val `lambda$-1365468844`: Function3<RowScope, Composer, Int, Unit> = lambda1365468844

    /**
     * Exposes the TouchPaper label.
     */
    internal val `lambda$2134914279`: Function3<RowScope, Composer, Int, Unit> = lambda2134914279

    /**
     * Exposes the 12 sp hint, key -551969644.
     */
    internal val `lambda$-551969644`: Function3<RowScope, Composer, Int, Unit> = lambda551969644

    /**
     * Exposes the label that depends on the device check.
     */
    internal val `lambda$-235486576`: Function3<RowScope, Composer, Int, Unit> = lambda235486576

    /**
     * Exposes the second instance that carries the same label as lambda$63308535.
     */
    internal val `lambda$291907474`: Function3<RowScope, Composer, Int, Unit> = lambda291907474

    /**
     * Exposes the default-style text, key -1783771496.
     */
    internal val `lambda$-1783771496`: Function2<Composer, Int, Unit> = lambda1783771496

    /**
     * Exposes the two-part help text whose second part depends on the device check.
     */
    internal val `lambda$-1520074471`: Function2<Composer, Int, Unit> = lambda1520074471
}
