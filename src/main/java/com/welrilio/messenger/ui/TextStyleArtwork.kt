/*
 * Builds small vector pictures for text style names and shows them in Compose. The composable
 * caches one built ImageVector per style string, while the builder picks a drawing by exact match
 * on the style and falls back to a generic picture. Each drawing is a stack of paths on a 96-unit
 * viewport shown at 48dp. Every path goes through one local helper that shares round caps and
 * joins, a default ink stroke and width, and colors from the private constants at the end.
 */
package com.welrilio.messenger.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** Small code-drawn artwork for a text style; unknown styles get a generic picture. */
@Composable
fun TextStyleArtwork(style: String, modifier: Modifier = Modifier) {
    // Keyed on style, so the paths are parsed again only when the style string changes, not on
    // every recomposition.
    val image = remember(style) { textStyleArtwork(style) }
    // A null contentDescription marks the picture as decorative, so accessibility services skip
    // it.
    Image(image, contentDescription = null, modifier = modifier)
}

/**
 * Callable outside composition, and each call builds a new vector. The viewport is twice the
 * default size, so path coordinates scale by half: x=48 lands at 24dp, and a 2.8-unit stroke is
 * 1.4dp wide.
 */
fun textStyleArtwork(style: String): ImageVector = ImageVector.Builder(
    name = "text-style-$style",
    defaultWidth = 48.dp,
    defaultHeight = 48.dp,
    viewportWidth = 96f,
    viewportHeight = 96f,
).apply {
    // Adds one path with an optional fill, a round-capped stroke and the given stroke width.
    fun ink(path: String, fill: Long? = null, stroke: Long = INK, width: Float = 2.8f) = addPath(
        PathParser().parsePathString(path).toNodes(),
        fill = fill?.let { SolidColor(Color(it)) },
        stroke = SolidColor(Color(stroke)),
        strokeLineWidth = width,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    )

    // Matching is exact and case-sensitive. Any other string, including an empty one, takes the
    // else branch. Within a branch, later ink calls paint over earlier ones, so the order of calls
    // sets the layering.
    when (style) {
        "create" -> {
            // The paper sheet goes first so the plus sign drawn after it sits on top.
            ink("M21 18 L75 18 L75 78 L21 78 Z", PAPER)
            // One path string can hold several subpaths, each starting with M. Here the vertical
            // and horizontal bars share a single stroke color and width.
            ink("M48 32 L48 63 M33 48 L63 48", stroke = FEATHER_BLUE, width = 5f)
        }
        "friendly" -> {
            // Calls that pass a color as their second argument fill the shape with it and still
            // outline it in ink.
            ink("M64 34 C88 26 91 63 67 64 L66 55 C80 56 81 36 66 42 Z", GOLD)
            ink("M18 33 L71 35 L68 67 Q65 77 45 77 Q24 76 22 65 Z", PAPER)
            ink("M28 82 Q45 88 72 81 L77 77 L20 76 Z", SAGE)
            ink("M46 62 C22 47 40 38 47 48 C55 36 72 51 46 62 Z", RED)
            ink("M32 24 C23 16 38 15 32 7 M49 26 C41 17 54 15 49 8 M62 25 C55 20 65 17 62 11", stroke = GOLD, width = 2.5f)
        }
        "formal" -> {
            ink("M32 27 L33 17 Q49 9 64 18 L65 29 L57 28 L57 21 L41 21 L40 29 Z", GOLD)
            ink("M13 29 L81 27 L85 74 Q47 85 15 77 Z", RED)
            // Reuses the red shape's top edge, so the paper covers the upper part of the red body
            // and leaves only its lower band showing.
            ink("M13 29 L81 27 L80 48 Q47 58 14 49 Z", PAPER)
            ink("M42 45 L55 45 L55 61 L43 62 Z", GOLD)
            ink("M48 49 L48 56", width = 2f)
            ink("M22 60 L23 69 M70 58 L70 68", stroke = GOLD)
            ink("M77 15 L81 8 M86 21 L91 18", stroke = GOLD)
        }
        "poetic" -> {
            ink("M18 69 L49 69 L53 86 L13 86 Z", FEATHER_BLUE)
            ink("M23 60 L42 60 L44 70 L21 70 Z", GOLD)
            ink("M31 63 C33 30 56 6 84 9 C85 39 60 64 31 63 Z", PAPER)
            ink("M34 58 Q55 28 77 16 M47 43 L45 29 M56 33 L57 20 M49 43 L65 42 M61 29 L76 26", stroke = GOLD, width = 2f)
            ink("M30 72 Q48 35 77 16", width = 2.5f)
            ink("M66 69 L70 64 L72 71 L79 73 L73 77 L72 84 L68 78 L61 77 Z", SAGE)
        }
        "epic" -> {
            ink("M19 22 Q42 16 64 24 L63 56 Q58 75 39 86 Q20 73 17 54 Z", SAGE)
            ink("M27 29 L53 31 L52 53 Q49 65 39 73 Q27 63 27 51 Z", PAPER)
            ink("M40 36 L43 44 L51 45 L45 51 L46 59 L39 55 L32 58 L34 50 L29 45 L37 43 Z", GOLD)
            ink("M56 58 L72 17 L79 9 L80 21 L65 62 Z", PAPER)
            ink("M51 55 L72 63 L70 69 L49 61 Z", GOLD)
            ink("M57 64 L63 66 L57 82 L52 80 Z", RED)
            ink("M10 18 L5 15 M84 40 L90 38 M79 76 L86 80", stroke = GOLD)
        }
        "humorous" -> {
            ink("M18 17 Q36 9 52 21 L52 54 Q38 76 23 58 Z", SAGE)
            // With no fill or color given, the lines are drawn in ink at the default width.
            ink("M25 31 Q31 24 37 31 M40 32 L46 35 M28 43 Q38 49 46 42")
            ink("M40 31 Q58 20 80 32 L78 67 Q62 90 44 70 Z", PAPER)
            ink("M49 44 Q55 37 60 44 M67 43 Q73 37 78 44")
            ink("M50 55 Q64 64 75 53 Q68 79 56 67 Z", RED)
            // A paper-colored stroke drawn over the red mouth reads as a highlight line, because
            // it comes after the filled shape.
            ink("M51 56 Q63 63 74 54", stroke = PAPER, width = 3f)
            ink("M79 15 L83 10 M87 25 L93 23 M15 73 L10 78", stroke = GOLD)
        }
        "rock" -> {
            ink("M26 42 C9 43 8 63 20 72 C32 82 50 73 49 59 L55 48 L42 36 Z", RED)
            ink("M29 49 Q24 58 35 65 L43 59 L41 45 Z", PAPER)
            ink("M41 44 L62 19 L70 25 L48 51 Z", GOLD)
            ink("M61 20 L69 8 L83 14 L75 29 Z", SAGE)
            ink("M64 14 L59 11 M71 7 L68 3 M79 15 L86 18 M75 23 L81 27", width = 2.4f)
            ink("M28 65 L71 17 M32 67 L74 19", width = 1.6f)
            // A wider gold stroke drawn after the thin ink lines covers part of them.
            ink("M21 57 L34 69", stroke = GOLD, width = 4f)
            ink("M61 49 L79 43 L71 58 L86 55 L61 82 L69 64 L56 68 Z", GOLD)
        }
        "nervous" -> {
            ink("M48 18 C20 18 16 40 22 61 C28 82 70 84 78 59 C84 36 70 17 48 18 Z", GOLD)
            ink("M28 39 L40 43 M56 41 L68 35 M32 48 L33 52 M63 48 L64 52 M32 66 L42 62 L52 68 L63 63")
            ink("M9 20 L16 29 L8 34 M86 18 L81 28 L90 33", stroke = RED)
        }
        "scientific" -> {
            ink("M35 12 L61 12 L61 19 L57 19 L57 41 L77 73 Q81 84 69 85 L26 85 Q15 83 21 72 L40 41 L40 19 L35 19 Z", PAPER)
            ink("M29 62 Q40 55 51 62 Q60 67 68 62 L76 75 Q79 81 70 81 L27 81 Q20 80 25 73 Z", SAGE)
            // Only stroke lines in ink; these short segments sit on top of the sage liquid drawn
            // just before.
            ink("M47 50 L51 50 M56 71 L59 71 M33 73 L36 73 M65 26 L77 26 M71 20 L71 32")
        }
        "biblical" -> {
            ink("M11 59 Q27 51 45 61 Q63 51 84 58 L84 81 Q63 76 46 88 Q25 78 11 82 Z", RED)
            ink("M15 53 Q31 50 45 59 Q63 48 80 53 L79 76 Q61 72 45 83 Q29 73 16 77 Z", PAPER)
            ink("M45 60 L45 82 M22 61 L35 64 M22 68 L35 71 M55 62 L71 59 M55 69 L70 66", stroke = GOLD, width = 2f)
            ink("M31 20 L43 19 L45 52 L31 51 Z", PAPER)
            ink("M31 21 Q33 31 36 25 L38 35 L41 24 L43 20", stroke = GOLD, width = 2f)
            ink("M37 19 C22 12 37 4 40 1 C48 13 44 18 37 19 Z", GOLD)
            ink("M64 16 L64 40 M55 24 L73 24", stroke = GOLD, width = 4f)
            ink("M24 45 L49 46 L47 54 L27 54 Z", GOLD)
        }
        "concise" -> {
            ink("M25 12 L66 15 L78 28 L72 82 L21 78 Z", PAPER)
            ink("M66 15 L64 30 L78 28", GOLD)
            ink("M32 31 L54 33 M31 40 L58 42 M30 49 L48 50", stroke = FEATHER_BLUE)
            ink("M50 62 C51 51 65 48 72 55 C81 63 75 77 65 78 C55 79 49 71 50 62 Z", SAGE)
            // A thicker ink stroke drawn over the sage circle.
            ink("M56 64 L62 70 L72 58", width = 3.5f)
            ink("M15 25 L10 22 M17 36 L9 36 M80 44 L86 41", stroke = GOLD)
        }
        else -> {
            // The fallback picture is used for any style not listed above.
            ink("M19 20 L67 17 L77 29 L73 80 L19 78 Z", PAPER)
            ink("M30 60 L63 25 L73 35 L40 69 L27 73 Z", GOLD)
            // Ink strokes over the gold shape's ends split it into sections.
            ink("M30 60 L40 69 M59 30 L68 39")
        }
    }
}.build()

/**
 * Colors are ARGB longs that the helper wraps with Color(Long).
 */
private const val INK = 0xFF263536L
private const val PAPER = 0xFFF6E8CDL
private val RED = 0xFFBB6950L
private val GOLD = 0xFFD9AD60L
private val SAGE = 0xFF91CBB5L
private val FEATHER_BLUE = 0xFF7096A1L
