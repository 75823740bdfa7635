/*
 * Defines one fixed colour set per canonical chat theme and chooses among them. Each set starts
 * from raw ARGB longs. chat expands eight of them into a ChatPalette, and tokens wraps that
 * palette together with the app-wide colours into AppThemeTokens. The tokens extension then picks
 * a set by canonical theme, with Lavender as the default. The chatHeader properties read the chat
 * palette of whatever AppAppearance.tokens holds at that moment, so they take no theme argument.
 */
package com.welrilio.messenger.ui

import androidx.compose.ui.graphics.Color

/**
 * Serves GRAPHITE_PAPER and every theme that reaches the else branch below. It is the only set
 * that overrides navigationSelection after construction, so the other sets keep that field's
 * default value.
 */
private val Lavender = tokens(
    chat = chat(
        background = 0xFFCEC8D5,
        chrome = 0xFFF2EEE3,
        incoming = 0xFFF4EDDB,
        outgoing = 0xFFD4E2EB,
        text = 0xFF27292C,
        meta = 0xFF505957,
        accent = 0xFF155D4C,
        outline = 0xFF56615E,
    ),
    dark = false,
    background = 0xFFF1EDE4,
    card = 0xFFE1DEE7,
    text = 0xFF292B2C,
    secondary = 0xFF595563,
    meta = 0xFF625E6B,
    utility = 0xFFE5E0D6,
    contacts = 0xFFE7D8BA,
    strong = 0xFFC9E28A,
    onStrong = 0xFF000000,
    advice = 0xFFEADCBB,
    warning = 0xFF795716,
    online = 0xFF35735E,
    error = 0xFF963C3C,
    errorSurface = 0xFFF1DBD6,
).copy(navigationSelection = Color(0xFF77618F))

/**
 * Graphite and Night are the only dark sets here. Their chat text is light, and the red-channel
 * check in chat depends on that.
 */
private val Graphite = tokens(
    chat = chat(
        background = 0xFF191E22,
        chrome = 0xFF23282C,
        incoming = 0xFF3B4249,
        outgoing = 0xFF3C5B58,
        text = 0xFFF2F0EA,
        meta = 0xFFD2D1CA,
        accent = 0xFFA4D8BE,
        outline = 0xFFB7C8BE,
    ),
    dark = true,
    background = 0xFF202529,
    card = 0xFF30343B,
    text = 0xFFF2F0EA,
    secondary = 0xFFCFCDD4,
    meta = 0xFFB9BEC5,
    utility = 0xFF373E43,
    contacts = 0xFF3D4F47,
    strong = 0xFFD49A86,
    onStrong = 0xFF201F1C,
    advice = 0xFF4B4634,
    warning = 0xFFE8C779,
    online = 0xFFA4D8BE,
    error = 0xFFFFB7AE,
    errorSurface = 0xFF58352F,
)

private val Sand = tokens(
    chat = chat(
        background = 0xFFD9C6A7,
        chrome = 0xFFF4E8D3,
        incoming = 0xFFFFF5E3,
        outgoing = 0xFFE8D3AC,
        text = 0xFF3C3024,
        meta = 0xFF66513B,
        accent = 0xFF6E4C2B,
        outline = 0xFF76644D,
    ),
    dark = false,
    background = 0xFFF1E7D5,
    card = 0xFFE6D8C3,
    text = 0xFF3C3024,
    secondary = 0xFF62513F,
    meta = 0xFF685440,
    utility = 0xFFE2D3B9,
    contacts = 0xFFE5CEA6,
    strong = 0xFF945A42,
    onStrong = 0xFFFFF8EB,
    advice = 0xFFECDBAF,
    warning = 0xFF70530F,
    online = 0xFF376548,
    error = 0xFF963C3C,
    errorSurface = 0xFFF1D8CB,
)

private val Night = tokens(
    chat = chat(
        background = 0xFF111A2B,
        chrome = 0xFF192438,
        incoming = 0xFF34425A,
        outgoing = 0xFF405777,
        text = 0xFFEDF1F8,
        meta = 0xFFCAD3E4,
        accent = 0xFFAACBFF,
        outline = 0xFFA9BBD8,
    ),
    dark = true,
    background = 0xFF111A2B,
    card = 0xFF213147,
    text = 0xFFEDF1F8,
    secondary = 0xFFCDD7E7,
    meta = 0xFFB6C5DB,
    utility = 0xFF2C3D54,
    contacts = 0xFF27484B,
    strong = 0xFFD89781,
    onStrong = 0xFF142034,
    advice = 0xFF4A4135,
    warning = 0xFFF1CF8A,
    online = 0xFFA4D8BE,
    error = 0xFFFFB1AB,
    errorSurface = 0xFF57343C,
)

private val Pine = tokens(
    chat = chat(
        background = 0xFFBCD0C1,
        chrome = 0xFFEAF0E5,
        incoming = 0xFFF0F2DE,
        outgoing = 0xFFC1DDBE,
        text = 0xFF21362C,
        meta = 0xFF43594B,
        accent = 0xFF285C3F,
        outline = 0xFF526B59,
    ),
    dark = false,
    background = 0xFFE2EADF,
    card = 0xFFCEDDCE,
    text = 0xFF21362C,
    secondary = 0xFF415749,
    meta = 0xFF485D4C,
    utility = 0xFFD4E0D0,
    contacts = 0xFFDBD8B7,
    strong = 0xFF7F493B,
    onStrong = 0xFFFFF8EB,
    advice = 0xFFE7DEBA,
    warning = 0xFF69500F,
    online = 0xFF285C3F,
    error = 0xFF963C3C,
    errorSurface = 0xFFEDD5CB,
)

/**
 * Expands eight colours into the thirteen ChatPalette slots in constructor order. Chrome, outline,
 * text and meta each fill two neighbouring slots, so each pair starts out equal.
 */
private fun chat(
    background: Long,
    chrome: Long,
    incoming: Long,
    outgoing: Long,
    text: Long,
    meta: Long,
    accent: Long,
    outline: Long,
): ChatPalette {
    // Kept as a Color so that its red channel, a float from 0 to 1, can be tested when choosing
    // the twelfth slot.
    val incomingText = Color(text)
    // Example: Graphite text 0xFFF2F0EA has red 0xF2/255 ≈ 0.95, so the twelfth slot gets
    // background 0xFF191E22. Lavender text 0xFF27292C has red ≈ 0.15, so that slot gets chrome
    // 0xFFF2EEE3.
    return ChatPalette(
        Color(background),
        Color(chrome),
        Color(chrome),
        Color(incoming),
        Color(outgoing),
        Color(outline),
        Color(outline),
        incomingText,
        incomingText,
        Color(meta),
        Color(meta),
        // Light text marks a dark palette, where this slot takes the background colour.
        if (incomingText.red > 0.8f) Color(background) else Color(chrome),
        Color(accent),
    )
}

/**
 * Converts each Long to a Color and passes every value by position, so the parameter order must
 * match the AppThemeTokens constructor exactly. navigationSelection is not passed here and keeps
 * its default.
 */
private fun tokens(
    chat: ChatPalette,
    dark: Boolean,
    background: Long,
    card: Long,
    text: Long,
    secondary: Long,
    meta: Long,
    utility: Long,
    contacts: Long,
    strong: Long,
    onStrong: Long,
    advice: Long,
    warning: Long,
    online: Long,
    error: Long,
    errorSurface: Long,
): AppThemeTokens {
    return AppThemeTokens(
        chat,
        dark,
        Color(background),
        Color(card),
        Color(text),
        Color(secondary),
        Color(meta),
        Color(utility),
        Color(contacts),
        Color(strong),
        Color(onStrong),
        Color(advice),
        Color(warning),
        Color(online),
        Color(error),
        Color(errorSurface),
    )
}

/**
 * Switches on canonical, so BRIGHT_COMIC and BASE land on GRAPHITE_PAPER and then on Lavender
 * through the else branch.
 */
val ChatAppearance.tokens: AppThemeTokens
    get() = when (canonical) {
        ChatAppearance.GRAPHITE -> Graphite
        ChatAppearance.SAND -> Sand
        ChatAppearance.NIGHT -> Night
        ChatAppearance.PINE -> Pine
        else -> Lavender
    }

/**
 * Reads from the same shared token object, so a theme's palette and its tokens always agree.
 */
val ChatAppearance.palette: ChatPalette get() = tokens.chat

/**
 * Reads AppAppearance.tokens on every access instead of caching it, so callers get the chrome
 * colour of the theme active at that moment.
 */
val chatHeaderPaper: Color get() = AppAppearance.tokens.chat.chrome

val chatHeaderInk: Color get() = AppAppearance.tokens.chat.incomingText

val chatHeaderMuted: Color get() = AppAppearance.tokens.chat.incomingMeta

val chatHeaderAction: Color get() = AppAppearance.tokens.chat.accent
