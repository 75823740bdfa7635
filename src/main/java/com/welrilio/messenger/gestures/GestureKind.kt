/*
 * Lists the gesture kinds, each with a wire string, a display title, an action label and a
 * reciprocal flag. The reciprocal flag is set only for TOAST, FIST and HIGHFIVE, and these same
 * three are the only kinds whose accepted title differs from the normal title.
 */
package com.welrilio.messenger.gestures

enum class GestureKind(val wire: String, val title: String, val action: String, val reciprocal: Boolean = false) {
    HUG("hug", "Объятие", "Обнять"),
    TOAST("toast", "Приглашение чокнуться", "Чокнуться", true),
    FIST("fist", "Приглашение стукнуться кулачками", "Кулачок", true),
    HIGHFIVE("highfive", "Приглашение дать пять", "Дать пять", true),
    COFFEE("coffee", "Тебе кофе", "Кофе"),
    BLANKET("blanket", "Тёплый плед", "Укрыть пледом"),
    TOMATO("tomato", "Лови помидор", "Помидор"),
    HANDSHAKE("handshake", "Рукопожатие", "Пожать руку"),
    SHAKE("shake", "Потормошить", "Потормошить"),
    LISTEN("listen", "Дать послушать", "Дать послушать");
    /**
     * True only for SHAKE, LISTEN and HANDSHAKE; every other kind yields false.
     */
    val nativeIllustration get() = this == SHAKE || this == LISTEN || this == HANDSHAKE
    val acceptedTitle get() = when (this) {
        TOAST -> "Чокнулись"
        FIST -> "Кулачками!"
        HIGHFIVE -> "Дали пять!"
        else -> title
    }
}
