/*
 * Maps a fixed set of mood ids to localized labels and converts a mood with its expiry to and from
 * JSON. ProfileMood resolves its label through getProfileMoodLabels, which rebuilds the map on
 * every call, and writes its expiry as an ISO-8601 instant. parseProfileMood reads the same two
 * fields back and accepts only ids present in the label map. An unknown id therefore never becomes
 * a ProfileMood through parsing, though the constructor itself accepts any id.
 */
package com.welrilio.messenger.data

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText
import java.time.Instant
import org.json.JSONObject

/**
 * Equality and hashing use both fields, so the same id with another expiry is a different mood.
 */
data class ProfileMood(val id: String, val expiresAtMillis: Long) {
    /**
     * Returns null for an id missing from the label map, and also once now reaches
     * expiresAtMillis, because the comparison is strict. With expiresAtMillis 1000, now 999 yields
     * the label and now 1000 yields null.
     */
    fun labelAt(now: Long): String? = getProfileMoodLabels()[id]?.takeIf { expiresAtMillis > now }
    /**
     * Instant.toString writes a UTC ISO-8601 instant, so expiresAtMillis 0 becomes
     * "1970-01-01T00:00:00Z". parseProfileMood reads this field back through parseWireTimestamp.
     */
    fun toJson(): JSONObject = JSONObject().put("id", id).put("expiresAt", Instant.ofEpochMilli(expiresAtMillis).toString())
}

/**
 * Builds a new map with 56 entries on each call, keyed mood_001 through mood_056 in insertion
 * order, so iteration yields them in id order. Each value is the string uiText returns for the
 * given resource id and Russian literal. labelAt and parseProfileMood both pay for this
 * construction every time they run.
 */
fun getProfileMoodLabels(): LinkedHashMap<String, String> = linkedMapOf(
    "mood_001" to uiText(
        R.string.copy_78237ba5ff09,
        "Злой, но свой"
    ),
    "mood_002" to uiText(
        R.string.copy_b15922e445fb,
        "Занят важной хернёй"
    ),
    "mood_003" to uiText(
        R.string.copy_46ff3e526c52,
        "Существую назло"
    ),
    "mood_004" to uiText(
        R.string.copy_ee8c952ec2e4,
        "Кофе есть. Сил нет"
    ),
    "mood_005" to uiText(
        R.string.copy_3875efda7c81,
        "Вышел из себя. Скоро буду"
    ),
    "mood_006" to uiText(
        R.string.copy_2920a1803722,
        "Слушаю громко, отвечаю редко"
    ),
    "mood_007" to uiText(
        R.string.copy_f92844afa454,
        "Сегодня без людей"
    ),
    "mood_008" to uiText(
        R.string.copy_f3015e75dc22,
        "Можно тревожить"
    ),
    "mood_009" to uiText(
        R.string.copy_b4a9ab0bac58,
        "Культурно охуеваю"
    ),
    "mood_010" to uiText(
        R.string.copy_63ce1dcdfd9a,
        "Морально в пижаме"
    ),
    "mood_011" to uiText(
        R.string.copy_4d36b7862b29,
        "Держусь на скотче"
    ),
    "mood_012" to uiText(
        R.string.copy_2d8dd95cd732,
        "Не бесите, я стараюсь"
    ),

    "mood_013" to uiText(
        R.string.copy_f430b12b098e,
        "Нужен взрослый. Я не подхожу"
    ),
    "mood_014" to uiText(
        R.string.copy_35a0a593cd26,
        "Технически бодрствую"
    ),
    "mood_015" to uiText(
        R.string.copy_d9e66c5b4c9b,
        "Планы были красивые"
    ),

    "mood_016" to uiText(
        R.string.copy_33183bf1784d,
        "Всё под контролем. Чужим"
    ),
    "mood_017" to uiText(
        R.string.copy_34dbf4778e12,
        "Делаю вид, что так задумано"
    ),
    "mood_018" to uiText(
        R.string.copy_bb8e605a5440,
        "Внутренний взрослый уволился"
    ),
    "mood_019" to uiText(
        R.string.copy_42419d9938cf,
        "Ничего не понял. Продолжаю"
    ),
    "mood_020" to uiText(
        R.string.copy_e8c2b40d67c9,
        "Несу чушь. Помощь не нужна"
    ),
    "mood_021" to uiText(
        R.string.copy_68b41882ab39,
        "Сегодня я подарок. С чеком"
    ),
    "mood_022" to uiText(
        R.string.copy_126976f1ba26,
        "Ем. Это совещание"
    ),
    "mood_023" to uiText(
        R.string.copy_19d152e509f1,
        "Пиздец отменяется. Я поел"
    ),

    "mood_024" to uiText(
        R.string.copy_af08b80b9dd8,
        "Хочу тишины и громкую музыку"
    ),
    "mood_025" to uiText(
        R.string.copy_9f2dc3f0ed55,
        "Рок жив. Я пока тоже"
    ),
    "mood_026" to uiText(
        R.string.copy_50b8c54a5be1,
        "Готов к сомнительным идеям"
    ),
    "mood_027" to uiText(
        R.string.copy_710a0d5a0f9f,
        "Работает. Не трогай"
    ),
    "mood_028" to uiText(
        R.string.copy_abb5dd959201,
        "Обнимаю. Но на расстоянии"
    ),
    "mood_029" to uiText(
        R.string.copy_44263e130b51,
        "Хорошим людям можно"
    ),
    "mood_030" to uiText(
        R.string.copy_388bf6b72082,
        "Созрел для посиделок"
    ),
    "mood_031" to uiText(
        R.string.copy_bb727866071e,
        "Вернулся в человеческий режим"
    ),
    "mood_032" to uiText(
        R.string.copy_5a9812262dc6,
        "Сегодня шумим"
    ),
    "mood_033" to uiText(
        R.string.copy_4596c0df9629,
        "Заряд 3%. Характер 100%"
    ),
    "mood_034" to uiText(
        R.string.copy_c7154fbf5d1e,
        "Общительный. Пока не заговорили"
    ),
    "mood_035" to uiText(
        R.string.copy_65c5bcdd3f5e,
        "На паузе, не на пенсии"
    ),

    "mood_036" to uiText(
        R.string.copy_39812ef14bc2,
        "Несу свет. Иногда матом"
    ),
    "mood_037" to uiText(
        R.string.copy_432846b49b72,
        "Сначала кофе, потом человечество"
    ),
    "mood_038" to uiText(
        R.string.copy_a5beb55cbf7a,
        "Всё получится. Но не сегодня"
    ),
    "mood_039" to uiText(
        R.string.copy_b602fa88ea76,
        "В голове концерт без билетов"
    ),
    "mood_040" to uiText(
        R.string.copy_b4a3a6deb2ec,
        "Устал, но красиво"
    ),
    "mood_041" to uiText(
        R.string.copy_45943736370a,
        "Не потерялся. Перезагружаюсь"
    ),

    "mood_042" to uiText(
        R.string.copy_8ca15fce07e5,
        "Люблю людей. Выборочно"
    ),
    "mood_043" to uiText(
        R.string.copy_c615add02077,
        "Сегодня можно обниматься"
    ),
    "mood_044" to uiText(
        R.string.copy_5c15b3137b0b,
        "Слишком хорош для этой суеты"
    ),
    "mood_045" to uiText(
        R.string.copy_1d601a71f5be,
        "Побыл взрослым. Не понравилось"
    ),

    "mood_046" to uiText(
        R.string.copy_496b5fb58074,
        "Дедлайн горит. Я греюсь"
    ),
    "mood_047" to uiText(
        R.string.copy_507ab4a135cc,
        "Всё бесит. Ты можешь остаться"
    ),
    "mood_048" to uiText(
        R.string.copy_f0f46ec7f356,
        "Добрый, пока не голодный"
    ),

    "mood_049" to uiText(
        R.string.copy_9bda08c811c5,
        "Немного хаоса никому не помешает"
    ),
    "mood_050" to uiText(
        R.string.copy_a1b35aa31202,
        "Никуда не спешу. Уже опоздал"
    ),
    "mood_051" to uiText(
        R.string.copy_b8c4f6967e66,
        "Мне бы море и выключить голову"
    ),
    "mood_052" to uiText(
        R.string.copy_39e8f458fdf2,
        "Снаружи спокоен. Внутри барабанщик"
    ),
    "mood_053" to uiText(
        R.string.copy_a084d3e5e4a2,
        "Планы отменены. Кот одобрил"
    ),
    "mood_054" to uiText(
        R.string.copy_0aa2e0879541,
        "Настроение: ещё одну песню"
    ),
    "mood_055" to uiText(
        R.string.copy_bef7ccff13a1,
        "Выживу. Назло и с музыкой"
    ),
    "mood_056" to uiText(
        R.string.copy_9837c0430201,
        "Сегодня мой день. Не занимать"
    )
)

/**
 * Returns null for a null object, for an id missing from the label map, or for any Throwable
 * raised while reading fields or converting the timestamp. Callers therefore get either a known
 * mood or null, never an exception.
 */
fun parseProfileMood(json: JSONObject?): ProfileMood? {
    json ?: return null
    return try {
        // getString throws on a missing "id" key, which the catch below turns into null.
        val id = json.getString("id")
        // The id check runs before the timestamp is read, so an unknown id returns null even when
        // expiresAt is missing or malformed.
        if (!getProfileMoodLabels().containsKey(id)) return null
        ProfileMood(
            id = id,
            expiresAtMillis = parseWireTimestamp(json.getString("expiresAt"))
        )
    } catch (_: Throwable) {
        null
    }
}
