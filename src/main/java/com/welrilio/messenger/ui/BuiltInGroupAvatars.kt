/*
 * Holds a fixed catalogue of built-in group avatars and maps a stored avatar id back to one of
 * them. The public list has 112 entries, with ids group_001 to group_112, and each entry points to
 * the drawable with the same number. A separate private list wraps every GroupEmblem entry so that
 * emblem ids can still be looked up. Both lists are merged into one id map that the lookup reads.
 * Any id that misses the map resolves to the first catalogue entry. Titles are stored as lambdas,
 * so no text is produced until a caller invokes one.
 */
package com.welrilio.messenger.ui

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * Kotlin initializes the object on first access to any member and runs the property initializers
 * from top to bottom: legacy, then all, then byId. byId reads both lists, so it must stay declared
 * after them. If it were moved above them, its initializer would read the lists before they are
 * assigned and fail during class initialization. default has no backing field, so this order does
 * not affect it.
 */
object BuiltInGroupAvatars {
    /**
     * This getter is evaluated on every read, not stored. It returns element 0 of all, which is
     * currently the group_001 entry. Reordering all therefore changes the avatar that find returns
     * for every unmatched id. first() throws NoSuchElementException on an empty list, so all must
     * keep at least one entry. GroupEmblem-based entries can never be the default because they are
     * not in all.
     */
    val default: BuiltInGroupAvatar
        get() = all.first()

    /**
     * Looks the id up in byId and returns default when the map has no entry for that key. A null
     * id, or any string that matches no key, returns the group_001 avatar. Callers therefore never
     * get null and cannot tell a miss from a real choice of group_001. Matching is exact on the
     * whole string, so group_1 does not match group_001. Renaming an id in all means find returns
     * default for the old id from then on.
     */
    fun find(id: String?): BuiltInGroupAvatar = byId[id] ?: default

    /**
     * Builds one avatar for each GroupEmblem entry, in the enum's declaration order, and reuses
     * the emblem's id as the avatar id. These entries pass the emblem itself as fallback and give
     * no drawableRes. The entries of all do the opposite: they pass a drawableRes and no fallback.
     * The title lambda reads emblem.title each time it runs instead of copying the value when the
     * list is built. The list is private and not part of all, so these avatars can be reached only
     * through find.
     */
    private val legacy = GroupEmblem.entries.map { emblem ->
        BuiltInGroupAvatar(id = emblem.id, titleText = { emblem.title }, fallback = emblem)
    }

    /**
     * This is the public, ordered catalogue. Element 0 decides default, and callers that iterate
     * all see entries in the order written here. Each entry pairs the id group_NNN with
     * R.drawable.group_avatar_NNN for the same three-digit number. Adding an avatar therefore
     * takes a new id, a drawable and a string resource together. Ids must stay unique within this
     * list, because associateBy keeps only the last entry for a repeated key, which would leave
     * the earlier one unreachable by id. Each title lambda calls uiText only when invoked, so
     * building the list resolves no strings.
     */
    val all = listOf(
        BuiltInGroupAvatar("group_001", { uiText(R.string.copy_620144a0f730, "Крысиная компания") }, drawableRes = R.drawable.group_avatar_001),
        BuiltInGroupAvatar("group_002", { uiText(R.string.copy_ceaba96493ef, "Ночные совы") }, drawableRes = R.drawable.group_avatar_002),
        BuiltInGroupAvatar("group_003", { uiText(R.string.copy_f1439969456b, "Гости с орбиты") }, drawableRes = R.drawable.group_avatar_003),
        BuiltInGroupAvatar("group_004", { uiText(R.string.copy_37e7713c51ee, "Роботы на смене") }, drawableRes = R.drawable.group_avatar_004),
        BuiltInGroupAvatar("group_005", { uiText(R.string.copy_5d4609e2efa7, "Опоссумы") }, drawableRes = R.drawable.group_avatar_005),
        BuiltInGroupAvatar("group_006", { uiText(R.string.copy_7c6dfe778f4a, "Жабий совет") }, drawableRes = R.drawable.group_avatar_006),
        BuiltInGroupAvatar("group_007", { uiText(R.string.copy_13e0115dac87, "Мухоморы") }, drawableRes = R.drawable.group_avatar_007),
        BuiltInGroupAvatar("group_008", { uiText(R.string.copy_9f64d033bc41, "Собачий дуэт") }, drawableRes = R.drawable.group_avatar_008),
        BuiltInGroupAvatar("group_009", { uiText(R.string.copy_c273efe7197e, "Летучие мыши") }, drawableRes = R.drawable.group_avatar_009),
        BuiltInGroupAvatar("group_010", { uiText(R.string.copy_f698282d791a, "Кот и лиса") }, drawableRes = R.drawable.group_avatar_010),
        BuiltInGroupAvatar("group_011", { uiText(R.string.copy_194aa2bb02dd, "Чертята") }, drawableRes = R.drawable.group_avatar_011),
        BuiltInGroupAvatar("group_012", { uiText(R.string.copy_f6618d7372c6, "Бородатый рок") }, drawableRes = R.drawable.group_avatar_012),
        BuiltInGroupAvatar("group_013", { uiText(R.string.copy_0f4e046088de, "Призраки") }, drawableRes = R.drawable.group_avatar_013),
        BuiltInGroupAvatar("group_014", { uiText(R.string.copy_39de2223dd79, "Панк-трио") }, drawableRes = R.drawable.group_avatar_014),
        BuiltInGroupAvatar("group_015", { uiText(R.string.copy_f2f826f68047, "Волчья стая") }, drawableRes = R.drawable.group_avatar_015),
        BuiltInGroupAvatar("group_016", { uiText(R.string.copy_1847cb2f477d, "Зубастые рыбы") }, drawableRes = R.drawable.group_avatar_016),
        BuiltInGroupAvatar("group_017", { uiText(R.string.copy_22949bc44dc1, "Громкий винил") }, drawableRes = R.drawable.group_avatar_017),
        BuiltInGroupAvatar("group_018", { uiText(R.string.copy_d97c922cc36d, "Киноклуб") }, drawableRes = R.drawable.group_avatar_018),
        BuiltInGroupAvatar("group_019", { uiText(R.string.copy_70aa29b48719, "Карты и кости") }, drawableRes = R.drawable.group_avatar_019),
        BuiltInGroupAvatar("group_020", { uiText(R.string.copy_a5b4af91e636, "Ретроигры") }, drawableRes = R.drawable.group_avatar_020),
        BuiltInGroupAvatar("group_021", { uiText(R.string.copy_6c50317db885, "Мастерская") }, drawableRes = R.drawable.group_avatar_021),
        BuiltInGroupAvatar("group_022", { uiText(R.string.copy_1297a09fa5d6, "Мотоклуб") }, drawableRes = R.drawable.group_avatar_022),
        BuiltInGroupAvatar("group_023", { uiText(R.string.copy_806c80671a1c, "Поход в горы") }, drawableRes = R.drawable.group_avatar_023),
        BuiltInGroupAvatar("group_024", { uiText(R.string.copy_b2e1a116dab3, "Фото и путешествия") }, drawableRes = R.drawable.group_avatar_024),
        BuiltInGroupAvatar("group_025", { uiText(R.string.copy_7c7f37231fd9, "Перекус") }, drawableRes = R.drawable.group_avatar_025),
        BuiltInGroupAvatar("group_026", { uiText(R.string.copy_03b4a7b9410f, "Шашлыки") }, drawableRes = R.drawable.group_avatar_026),
        BuiltInGroupAvatar("group_027", { uiText(R.string.copy_82919d98a392, "Кеды") }, drawableRes = R.drawable.group_avatar_027),
        BuiltInGroupAvatar("group_028", { uiText(R.string.copy_f03841529528, "Микрофон") }, drawableRes = R.drawable.group_avatar_028),
        BuiltInGroupAvatar("group_029", { uiText(R.string.copy_0404679b7511, "Ретрокомпьютер") }, drawableRes = R.drawable.group_avatar_029),
        BuiltInGroupAvatar("group_030", { uiText(R.string.copy_409039c8f9dc, "Книжная полка") }, drawableRes = R.drawable.group_avatar_030),
        BuiltInGroupAvatar("group_031", { uiText(R.string.copy_7130068ed137, "Шахматы") }, drawableRes = R.drawable.group_avatar_031),
        BuiltInGroupAvatar("group_032", { uiText(R.string.copy_683e6cb7b4d4, "Диско") }, drawableRes = R.drawable.group_avatar_032),
        BuiltInGroupAvatar("group_033", { uiText(R.string.copy_ef5a12e3dc8e, "Голуби-панки") }, drawableRes = R.drawable.group_avatar_033),
        BuiltInGroupAvatar("group_034", { uiText(R.string.copy_aefe53cd259b, "По секрету") }, drawableRes = R.drawable.group_avatar_034),
        BuiltInGroupAvatar("group_035", { uiText(R.string.copy_af362496261d, "Три енота") }, drawableRes = R.drawable.group_avatar_035),
        BuiltInGroupAvatar("group_036", { uiText(R.string.copy_936ae263af82, "За встречу") }, drawableRes = R.drawable.group_avatar_036),
        BuiltInGroupAvatar("group_037", { uiText(R.string.copy_a65b1e29bf41, "Кошачье трио") }, drawableRes = R.drawable.group_avatar_037),
        BuiltInGroupAvatar("group_038", { uiText(R.string.copy_b40384b55525, "Музыка до костей") }, drawableRes = R.drawable.group_avatar_038),
        BuiltInGroupAvatar("group_039", { uiText(R.string.copy_61de876f77a6, "Кофейный дуэт") }, drawableRes = R.drawable.group_avatar_039),
        BuiltInGroupAvatar("group_040", { uiText(R.string.copy_dd1e3054a3eb, "Пицца") }, drawableRes = R.drawable.group_avatar_040),
        BuiltInGroupAvatar("group_041", { uiText(R.string.copy_3ec111dc6e05, "Свои ребята") }, drawableRes = R.drawable.group_avatar_041),
        BuiltInGroupAvatar("group_042", { uiText(R.string.copy_2d31b7662683, "Вороний спор") }, drawableRes = R.drawable.group_avatar_042),
        BuiltInGroupAvatar("group_043", { uiText(R.string.copy_1f8bd721be85, "Спички") }, drawableRes = R.drawable.group_avatar_043),
        BuiltInGroupAvatar("group_044", { uiText(R.string.copy_cac8c490d7ef, "Кулак дружбы") }, drawableRes = R.drawable.group_avatar_044),
        BuiltInGroupAvatar("group_045", { uiText(R.string.copy_76b4b0cfd2d1, "Кассеты") }, drawableRes = R.drawable.group_avatar_045),
        BuiltInGroupAvatar("group_046", { uiText(R.string.copy_7d80bb624e81, "Чайник кипит") }, drawableRes = R.drawable.group_avatar_046),
        BuiltInGroupAvatar("group_047", { uiText(R.string.copy_424481f55078, "Скелеты болтают") }, drawableRes = R.drawable.group_avatar_047),
        BuiltInGroupAvatar("group_048", { uiText(R.string.copy_56da89eeef32, "Разговорчики") }, drawableRes = R.drawable.group_avatar_048),
        BuiltInGroupAvatar("group_049", { uiText(R.string.copy_233cc13364ca, "Панк-компания") }, drawableRes = R.drawable.group_avatar_049),
        BuiltInGroupAvatar("group_050", { uiText(R.string.copy_1ccab5b4a4bd, "Капибары") }, drawableRes = R.drawable.group_avatar_050),
        BuiltInGroupAvatar("group_051", { uiText(R.string.copy_a465a6b16379, "Голубиная банда") }, drawableRes = R.drawable.group_avatar_051),
        BuiltInGroupAvatar("group_052", { uiText(R.string.copy_c358bd47118a, "Гиены") }, drawableRes = R.drawable.group_avatar_052),
        BuiltInGroupAvatar("group_053", { uiText(R.string.copy_da1d285e3f0c, "Пингвиний совет") }, drawableRes = R.drawable.group_avatar_053),
        BuiltInGroupAvatar("group_054", { uiText(R.string.copy_0e09a1ad8fb9, "Робокоманда") }, drawableRes = R.drawable.group_avatar_054),
        BuiltInGroupAvatar("group_055", { uiText(R.string.copy_db1a03f9120c, "Скелетная банда") }, drawableRes = R.drawable.group_avatar_055),
        BuiltInGroupAvatar("group_056", { uiText(R.string.copy_5c129ac4ee3e, "Красные панды") }, drawableRes = R.drawable.group_avatar_056),
        BuiltInGroupAvatar("group_057", { uiText(R.string.copy_590f27868e73, "Инопланетный сбор") }, drawableRes = R.drawable.group_avatar_057),
        BuiltInGroupAvatar("group_058", { uiText(R.string.copy_9f836aff587d, "Рок-команда") }, drawableRes = R.drawable.group_avatar_058),
        BuiltInGroupAvatar("group_059", { uiText(R.string.copy_65c1a29fd02f, "Лемуры") }, drawableRes = R.drawable.group_avatar_059),
        BuiltInGroupAvatar("group_060", { uiText(R.string.copy_cffd78da5603, "Чертовская компания") }, drawableRes = R.drawable.group_avatar_060),
        BuiltInGroupAvatar("group_061", { uiText(R.string.copy_65729ee8de27, "Кошачья банда") }, drawableRes = R.drawable.group_avatar_061),
        BuiltInGroupAvatar("group_062", { uiText(R.string.copy_bb3996e214f7, "Барсуки") }, drawableRes = R.drawable.group_avatar_062),
        BuiltInGroupAvatar("group_063", { uiText(R.string.copy_5c2ff4a4d5ca, "Грибной совет") }, drawableRes = R.drawable.group_avatar_063),
        BuiltInGroupAvatar("group_064", { uiText(R.string.copy_e3fdd59021f7, "Енотовый сбор") }, drawableRes = R.drawable.group_avatar_064),
        BuiltInGroupAvatar("group_065", { uiText(R.string.copy_8d18e8142f16, "Голуби на совещании") }, drawableRes = R.drawable.group_avatar_065),
        BuiltInGroupAvatar("group_066", { uiText(R.string.copy_a6de861a2b1b, "Культ картошки") }, drawableRes = R.drawable.group_avatar_066),
        BuiltInGroupAvatar("group_067", { uiText(R.string.copy_cf4c5f44172f, "Еноты в спа") }, drawableRes = R.drawable.group_avatar_067),
        BuiltInGroupAvatar("group_068", { uiText(R.string.copy_08c38852209c, "Гуси в конусах") }, drawableRes = R.drawable.group_avatar_068),
        BuiltInGroupAvatar("group_069", { uiText(R.string.copy_cdefac0657ac, "Жабы в супе") }, drawableRes = R.drawable.group_avatar_069),
        BuiltInGroupAvatar("group_070", { uiText(R.string.copy_0f0d79483821, "Огуречная компания") }, drawableRes = R.drawable.group_avatar_070),
        BuiltInGroupAvatar("group_071", { uiText(R.string.copy_0a3ba9a9fe48, "Тостер паники") }, drawableRes = R.drawable.group_avatar_071),
        BuiltInGroupAvatar("group_072", { uiText(R.string.copy_9c3a870e6009, "Креветки в офисе") }, drawableRes = R.drawable.group_avatar_072),
        BuiltInGroupAvatar("group_073", { uiText(R.string.copy_e88d3a479d96, "Коты в коробке") }, drawableRes = R.drawable.group_avatar_073),
        BuiltInGroupAvatar("group_074", { uiText(R.string.copy_b241d5a96dec, "Пришельцы с вантузом") }, drawableRes = R.drawable.group_avatar_074),
        BuiltInGroupAvatar("group_075", { uiText(R.string.copy_b8c1409b5431, "Костлявый день рождения") }, drawableRes = R.drawable.group_avatar_075),
        BuiltInGroupAvatar("group_076", { uiText(R.string.copy_4b7c35c05833, "Улитки-байкеры") }, drawableRes = R.drawable.group_avatar_076),
        BuiltInGroupAvatar("group_077", { uiText(R.string.copy_bc25fe694f3b, "Тосты под прикрытием") }, drawableRes = R.drawable.group_avatar_077),
        BuiltInGroupAvatar("group_078", { uiText(R.string.copy_589cb0fe5125, "Пингвины на отдыхе") }, drawableRes = R.drawable.group_avatar_078),
        BuiltInGroupAvatar("group_079", { uiText(R.string.copy_c451526161af, "Кружки в панике") }, drawableRes = R.drawable.group_avatar_079),
        BuiltInGroupAvatar("group_080", { uiText(R.string.copy_b893144b47f6, "Мозги в тележке") }, drawableRes = R.drawable.group_avatar_080),
        BuiltInGroupAvatar("group_081", { uiText(R.string.copy_a32d66db3c96, "Кофейная компания") }, drawableRes = R.drawable.group_avatar_081),
        BuiltInGroupAvatar("group_082", { uiText(R.string.copy_12985cb780db, "Домино") }, drawableRes = R.drawable.group_avatar_082),
        BuiltInGroupAvatar("group_083", { uiText(R.string.copy_43f2c71440df, "Музыкальные кабели") }, drawableRes = R.drawable.group_avatar_083),
        BuiltInGroupAvatar("group_084", { uiText(R.string.copy_be3b16877a64, "Под одним зонтом") }, drawableRes = R.drawable.group_avatar_084),
        BuiltInGroupAvatar("group_085", { uiText(R.string.copy_f9fb522cd9cf, "Коллекция винила") }, drawableRes = R.drawable.group_avatar_085),
        BuiltInGroupAvatar("group_086", { uiText(R.string.copy_d88e54b61ad0, "Связка ключей") }, drawableRes = R.drawable.group_avatar_086),
        BuiltInGroupAvatar("group_087", { uiText(R.string.copy_1be8ac2edd14, "Мусорное ведро") }, drawableRes = R.drawable.group_avatar_087),
        BuiltInGroupAvatar("group_088", { uiText(R.string.copy_eb1b3fda2a41, "Вентилятор и бумаги") }, drawableRes = R.drawable.group_avatar_088),
        BuiltInGroupAvatar("group_089", { uiText(R.string.copy_f169b5033365, "Кофейный стол") }, drawableRes = R.drawable.group_avatar_089),
        BuiltInGroupAvatar("group_090", { uiText(R.string.copy_8600213daadb, "Круглый стол") }, drawableRes = R.drawable.group_avatar_090),
        BuiltInGroupAvatar("group_091", { uiText(R.string.copy_d2c3e60aa483, "Репетиция") }, drawableRes = R.drawable.group_avatar_091),
        BuiltInGroupAvatar("group_092", { uiText(R.string.copy_3079a12257e2, "Палаточный лагерь") }, drawableRes = R.drawable.group_avatar_092),
        BuiltInGroupAvatar("group_093", { uiText(R.string.copy_fb26541b8bf5, "Общий разговор") }, drawableRes = R.drawable.group_avatar_093),
        BuiltInGroupAvatar("group_094", { uiText(R.string.copy_986ca4647637, "Болты и гайки") }, drawableRes = R.drawable.group_avatar_094),
        BuiltInGroupAvatar("group_095", { uiText(R.string.copy_754544f84a1f, "Компания в кедах") }, drawableRes = R.drawable.group_avatar_095),
        BuiltInGroupAvatar("group_096", { uiText(R.string.copy_59d1a534f7bc, "Стратегический запас") }, drawableRes = R.drawable.group_avatar_096),
        BuiltInGroupAvatar("group_097", { uiText(R.string.copy_d34ff2c91c2b, "Душнилы") }, drawableRes = R.drawable.group_avatar_097),
        BuiltInGroupAvatar("group_098", { uiText(R.string.copy_58caaec1353f, "Душная мафия") }, drawableRes = R.drawable.group_avatar_098),
        BuiltInGroupAvatar("group_099", { uiText(R.string.copy_de5dfb250e44, "Свидетели пятницы") }, drawableRes = R.drawable.group_avatar_099),
        BuiltInGroupAvatar("group_100", { uiText(R.string.copy_b917a426a0eb, "Бюро плохих решений") }, drawableRes = R.drawable.group_avatar_100),
        BuiltInGroupAvatar("group_101", { uiText(R.string.copy_bd370b7b6d4c, "Общество мёртвых носков") }, drawableRes = R.drawable.group_avatar_101),
        BuiltInGroupAvatar("group_102", { uiText(R.string.copy_c9de2267d6d0, "Министерство бардака") }, drawableRes = R.drawable.group_avatar_102),
        BuiltInGroupAvatar("group_103", { uiText(R.string.copy_5c2f36eab80e, "Секта шаурмы") }, drawableRes = R.drawable.group_avatar_103),
        BuiltInGroupAvatar("group_104", { uiText(R.string.copy_90d2aafe0a9d, "Орден дивана") }, drawableRes = R.drawable.group_avatar_104),
        BuiltInGroupAvatar("group_105", { uiText(R.string.copy_f911e0b6d18f, "Комитет по хуйне") }, drawableRes = R.drawable.group_avatar_105),
        BuiltInGroupAvatar("group_106", { uiText(R.string.copy_7fd02dbac7f3, "Люди без плана") }, drawableRes = R.drawable.group_avatar_106),
        BuiltInGroupAvatar("group_107", { uiText(R.string.copy_07c1cfd5b538, "Палата без номера") }, drawableRes = R.drawable.group_avatar_107),
        BuiltInGroupAvatar("group_108", { uiText(R.string.copy_e7031ecebf77, "Кружок подозрений") }, drawableRes = R.drawable.group_avatar_108),
        BuiltInGroupAvatar("group_109", { uiText(R.string.copy_fd3d0d0353e5, "Кулуары хаоса") }, drawableRes = R.drawable.group_avatar_109),
        BuiltInGroupAvatar("group_110", { uiText(R.string.copy_a6716cb750be, "Банда интровертов") }, drawableRes = R.drawable.group_avatar_110),
        BuiltInGroupAvatar("group_111", { uiText(R.string.copy_207ba124e4bf, "Диванный консилиум") }, drawableRes = R.drawable.group_avatar_111),
        BuiltInGroupAvatar("group_112", { uiText(R.string.copy_e003ea61bcb8, "Элита подъезда") }, drawableRes = R.drawable.group_avatar_112)
    )

    // Legacy emblems stay resolvable by id, but new avatars win on a clash.
    private val byId = (legacy + all).associateBy { it.id }
}
