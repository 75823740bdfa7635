/*
 * Picks the display text for a sticker by its id, and the title for a sticker pack by its id. For
 * each listed sticker id, displayAlt returns the uiText result for a fixed R.string key only when
 * both the stored sha256 text and the stored alt equal the exact pair recorded in that branch. Any
 * mismatch, and any id not listed, returns alt unchanged. displayLabel wraps whatever displayAlt
 * yields into a "Стикер: {0}" template, so it gets the same fallback. displayTitle does the same
 * id lookup for packs and falls back to the pack's own title. Nothing is cached, so each read
 * recomputes the result from the object's fields.
 */
package com.welrilio.messenger.stickers

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/** Known sticker files get localizable names; anything else keeps its own alt text. */
val Sticker.displayAlt: String
    get() = when (id) {
        "innuendo-01" ->
            if (sha256 == "84b37e3efea6ed0e77a21bf054513ad533a2a916bf7cb0cdb9d9c08cff802d89" &&
                alt == "Какой петух!")
                // This line runs only when the id, the hash and the alt all match. sha256 is
                // tested first, and && skips the alt comparison when the hash differs. Example: id
                // "innuendo-01" with this hash but alt "Какой петух" (no "!") returns that alt
                // unchanged, because String == is exact and case-sensitive.
                uiText(R.string.copy_cb8ab7e0478f, "Какой петух!")
            else alt
        "innuendo-02" ->
            if (sha256 == "6b754aca6c5a2617e1a969846456c90af185d88ceefefada967afa7fc3f5011f" &&
                alt == "Есть что показать")
                // The second uiText argument repeats the alt text that was just checked. Editing
                // the literal in the condition without editing it here, or the other way round,
                // either stops the match or hands uiText a text that no longer equals the stored
                // alt.
                uiText(R.string.copy_6c78c3473d36, "Есть что показать")
            else alt
        "innuendo-03" ->
            if (sha256 == "1ccc9fa5ff354811af0023e12f2cf32833846ca3a908bf669b439314e0232e07" &&
                alt == "Горячие булочки")
                // A when on a String id takes the first equal case, and each id appears in only
                // one branch. The order of the branches therefore changes no result.
                uiText(R.string.copy_22945bd84574, "Горячие булочки")
            else alt
        "innuendo-04" ->
            if (sha256 == "617be021b1d7ec3365607e0cfd12eb2a899fc7e5ac5664226899712419d8cf7b" &&
                alt == "Между нами искра")
                // Once an id selects a branch, the final else is never reached. A listed sticker
                // whose hash or alt differs gets its own alt from this branch's else, which is the
                // same value the final else would give.
                uiText(R.string.copy_e305d4892d7f, "Между нами искра")
            else alt
        "innuendo-05" ->
            if (sha256 == "8e89ee14806e94cb0e2c46bc3579f4bc3928d1ed1adec8346a205255a52abc08" &&
                alt == "Скрипим потихоньку")
                // Example: id "innuendo-05" with the recorded hash and alt "Скрипим потихоньку"
                // gives uiText(copy_7277290f7258, ...). The same id and alt with any other file
                // hash gives the raw alt. The recorded hash ties the key to one exact file.
                uiText(R.string.copy_7277290f7258, "Скрипим потихоньку")
            else alt
        "innuendo-06" ->
            if (sha256 == "96180a0e10c32fe71ab98067939bfb444890883d4315216a6257560f65540faa" &&
                alt == "Вот это персик")
                // The hash literal is 64 lowercase hex characters and is compared as plain text. A
                // sha256 stored in upper-case hex fails == and falls back to alt.
                uiText(R.string.copy_91f5b3eea770, "Вот это персик")
            else alt
        "innuendo-07" ->
            if (sha256 == "10aacf7dcd8c78321afc754d85b994cde6c9044970303553385c4e01f0bc2a64" &&
                alt == "Свяжемся?")
                // Punctuation is part of the match. The stored alt must end with this question
                // mark for copy_60fe23ccedeb to be used.
                uiText(R.string.copy_60fe23ccedeb, "Свяжемся?")
            else alt
        "innuendo-08" ->
            if (sha256 == "5b456e7d925df4588d537580173bea40e74e7d94eea99bd2fb0c2549f0e28032" &&
                alt == "Раскройся")
                // Example: id "innuendo-08" with the recorded hash but alt "раскройся" in lower
                // case fails the case-sensitive check and returns "раскройся" as stored.
                uiText(R.string.copy_41cb55209201, "Раскройся")
            else alt
        "innuendo-09" ->
            if (sha256 == "a0a2dca342b0c39de1108d7702ec48dd5ff742cb73b282d3d0dab28ab67ab03e" &&
                alt == "Размер имеет значение")
                // Only exact equality decides, never length or similarity. A stored alt with a
                // leading or trailing space sends this branch to alt.
                uiText(R.string.copy_540e2401969e, "Размер имеет значение")
            else alt
        "morning-01" ->
            if (sha256 == "7a02efef0162ca5d83641af47292056157e00415a8c9513242496ad011b22b1c" &&
                alt == "Дайте кофе")
                // The morning branches use the same test: the id picks the branch, then the hash
                // and the alt must both equal the recorded pair before copy_e8ec25c0a43c is used.
                uiText(R.string.copy_e8ec25c0a43c, "Дайте кофе")
            else alt
        "morning-02" ->
            if (sha256 == "1993fd1b09c4ec02a48556a1738a5aa87a153d8e2d3444e75967f02640418402" &&
                alt == "Злой будильник")
                uiText(R.string.copy_c571e4463080, "Злой будильник")
            else alt
        "morning-03" ->
            if (sha256 == "c0edcf1f917bd1cd0ff9fbb354400bc14ee68cd95635b3fff50cb3e31dc622c4" &&
                alt == "Сонный завтрак")
                // The getter always returns a non-null String, because every path yields either
                // alt or the uiText result.
                uiText(R.string.copy_4c35f5c542f5, "Сонный завтрак")
            else alt
        "morning-04" ->
            if (sha256 == "1bba709577f62bc89f44c46fa4cc12e9a4639673b88c9ea1a5d19a2eba2a4d06" &&
                alt == "Кофейная подпитка")
                uiText(R.string.copy_cf5e71de9cc7, "Кофейная подпитка")
            else alt
        "morning-05" ->
            if (sha256 == "0466904a5fa39275c4aaa8bcdb38166dc0e84ef8cc45750b4f7fdbf9e2fea04e" &&
                alt == "Аромат кофе")
                // Example: id "morning-05" with the recorded hash and alt "Аромат кофе" gives the
                // copy_c233b0518a05 text. The same id with alt "Аромат кофе!" gives "Аромат кофе!"
                // unchanged.
                uiText(R.string.copy_c233b0518a05, "Аромат кофе")
            else alt
        "morning-06" ->
            if (sha256 == "524b702809cc5404b0b5278fc9f4596311b5094c239c5a20d881ed2a5553970d" &&
                alt == "Спит в чашке")
                uiText(R.string.copy_b286ae798ed4, "Спит в чашке")
            else alt
        "morning-07" ->
            if (sha256 == "7adb7607f328b4628b18c4e3e9fbb9cee6bf937543c19756a219207d20ad0220" &&
                alt == "Недовольная яичница")
                uiText(R.string.copy_85920350f97b, "Недовольная яичница")
            else alt
        "morning-08" ->
            if (sha256 == "bc6bf6151e5f61d85ad23c6a5194dff4122bec9853b00b076e42f8c0e29c7ad6" &&
                alt == "Кофе подействовал")
                // The alt is compared without any trimming or case folding beforehand. The stored
                // text must therefore equal this literal character for character.
                uiText(R.string.copy_e0ef494aeb3e, "Кофе подействовал")
            else alt
        "morning-09" ->
            if (sha256 == "e95fa5e124b9be73f1861ecb1a2d81c46d7fede414e7586c712c3221b9c8f3a7" &&
                alt == "Из-под одеяла не выйду")
                // Each morning key appears only once in this property. Changing the resource for
                // one morning sticker does not touch any other sticker.
                uiText(R.string.copy_e37109c41f63, "Из-под одеяла не выйду")
            else alt
        "rock-women-02-v2" ->
            if (sha256 == "1335bf35413b94baf8c7a36f5bb98564845ce28560158b27e5cc1a1b576264fd" &&
                alt == "Рок-рога")
                // This id has its own hash but shares copy_56cb25c6fa01 with rock-women-02 and
                // rock-02 further down. Editing that one resource changes the text shown for all
                // three stickers.
                uiText(R.string.copy_56cb25c6fa01, "Рок-рога")
            else alt
        "doodles-10" ->
            if (sha256 == "61f3669724e27cb6cadcc1be7b1711ca72dfce2d0cc50626dbb29f8449048914" &&
                alt == "Рукалицо")
                // The doodles ids 10 to 19 sit here, apart from doodles-01 to 09, 20 and 21
                // further down. Their position has no effect, because each id is matched by
                // equality.
                uiText(R.string.copy_717db27aef29, "Рукалицо")
            else alt
        "doodles-11" ->
            if (sha256 == "c0c6b24167d29fd9c5fce543314c91362bc397f1694905cda519d307dbd04ee3" &&
                alt == "Голова кругом")
                uiText(R.string.copy_d5a112052491, "Голова кругом")
            else alt
        "doodles-12" ->
            if (sha256 == "9ce4274f7e264ba34c3931493620ac336c2aa7df190cbcc2e9ee14fa1bc6341e" &&
                alt == "Не понимаю")
                uiText(R.string.copy_837e75b83ade, "Не понимаю")
            else alt
        "doodles-13" ->
            if (sha256 == "0f3d7deada39b523954c39e64ab3965f65bcf1af8b89741262887bf91108bc59" &&
                alt == "Сейчас разберёмся")
                // The letter ё in this alt is compared as itself. A stored alt that spells the
                // word with е instead does not match and is shown raw.
                uiText(R.string.copy_4d6ba476d77d, "Сейчас разберёмся")
            else alt
        "doodles-14" ->
            if (sha256 == "b15681b7f3f6242e542e8bc0406ac57c2baad0c53f2aa718d8fd9550abe5019e" &&
                alt == "Меня всё бесит")
                // Example: id "doodles-14" with the matching hash and alt "Меня всё бесит" gives
                // the copy_84c3d7e37711 text. An id not listed here, such as "doodles-22", reaches
                // the final else and returns its alt.
                uiText(R.string.copy_84c3d7e37711, "Меня всё бесит")
            else alt
        "doodles-15" ->
            if (sha256 == "116b1fede37e1fadb762c946722ebd266bacf7cb56e3617527e7eccd207dc212" &&
                alt == "Смущение")
                // copy_1e60c221e2ca is also used by pigeon-37, whose alt is the same text. A
                // change to that one resource therefore shows on both stickers.
                uiText(R.string.copy_1e60c221e2ca, "Смущение")
            else alt
        "doodles-16" ->
            if (sha256 == "dae0a3ac486bef4b86ae6c7c2ae7978eb59187d87f429d006f7c716294533bfa" &&
                alt == "Тяжёлый вздох")
                uiText(R.string.copy_357ce0ce49b2, "Тяжёлый вздох")
            else alt
        "doodles-17" ->
            if (sha256 == "74157a30a186e1b9d35f33957884f024459bda1e4099b749be4892edda804ed9" &&
                alt == "Ну когда уже")
                // This entry has no link to work-07's "Когда уже конец дня", which has its own
                // key. Only whole-string equality counts, never a shared prefix or substring.
                uiText(R.string.copy_cebabb932007, "Ну когда уже")
            else alt
        "doodles-18" ->
            if (sha256 == "84839919aa661b2f85ab7fc896e7a0d014c3fa87ab3791a306d27f1516a7961a" &&
                alt == "Не хочу слушать")
                uiText(R.string.copy_c3d4506c6025, "Не хочу слушать")
            else alt
        "doodles-19" ->
            if (sha256 == "aac6040f89b66649c76865d09a3a89f98cb6227f08f1a3591f7a41cd19483d5d" &&
                alt == "Задумался")
                uiText(R.string.copy_6c5f43a92962, "Задумался")
            else alt
        "phrases-10" ->
            if (sha256 == "3898f52516afdd20d5f3a4e19e83c12f6711a674601caaa7863948b34b028cc5" &&
                alt == "план надёжный, как швейцарский сыр")
                // The phrases alts are written in lower case, and the comparison keeps case. A
                // stored alt with a capital first letter fails this test and is shown raw.
                uiText(R.string.copy_997c7118dd62, "план надёжный, как швейцарский сыр")
            else alt
        "phrases-11" ->
            if (sha256 == "89272333d030d90e7ffe8153fcee70e2ac86a6fe6779d2b7e8e4617c099f3a49" &&
                alt == "это база")
                uiText(R.string.copy_16e9c39d28b4, "это база")
            else alt
        "phrases-12" ->
            if (sha256 == "823556aa51e606965dcf53f2085af48d1f478f9a1e8c56b0b3dddb42a722992a" &&
                alt == "несите следующую гениальную идею")
                // Example: id "phrases-12" with the recorded hash and alt "несите следующую
                // гениальную идею" gives copy_576cffefc84f. The same alt with any other hash gives
                // the alt itself.
                uiText(R.string.copy_576cffefc84f, "несите следующую гениальную идею")
            else alt
        "phrases-13" ->
            if (sha256 == "92169631604a4a815559c0cfada66f8dfa1873a4382c0b1aa9e52c375fe8deff" &&
                alt == "моя социальная батарейка — всё")
                // The dash in this alt is one specific character. A stored alt that uses a hyphen
                // in its place does not equal it and falls back.
                uiText(R.string.copy_dc34a854adac, "моя социальная батарейка — всё")
            else alt
        "phrases-14" ->
            if (sha256 == "1a843bc22843b40bd25c3ef74991a32b601568de0e9c9adb079d26ccf7a2cf5f" &&
                alt == "сейчас будет красиво")
                uiText(R.string.copy_486059641a11, "сейчас будет красиво")
            else alt
        "phrases-15" ->
            if (sha256 == "a5fe85d0a02b8247d54aa05c7a3eb2684ee988f2531b4d00b136dd7d3dce356b" &&
                alt == "ну ты и подарок")
                uiText(R.string.copy_bf03e80dfe81, "ну ты и подарок")
            else alt
        "phrases-16" ->
            if (sha256 == "1ebb3b967c234f0fe2ba16cd1c17480037defaf417bcabffda34e7f671976649" &&
                alt == "живём, чудим")
                // phrases-16 ends the first run of phrases ids. phrases-01 to 09 come near the end
                // and follow the same rules.
                uiText(R.string.copy_f58d29621c7c, "живём, чудим")
            else alt
        "rock-women-01" ->
            if (sha256 == "462540514576509980215d6eef6dc7b95e581c64d55d0bf1f34ff112cd79f97c" &&
                alt == "Гитаристка")
                // The feminine forms here and the masculine rock-01 "Гитарист" use different keys,
                // so each has its own resource entry. The same holds for rock-women-03 and
                // rock-03.
                uiText(R.string.copy_29631fde6c7f, "Гитаристка")
            else alt
        "rock-women-02" ->
            if (sha256 == "47713e70a6b20ba73a573f426ac5a7f9df2c8c97a5beae0e91349046708a55b6" &&
                alt == "Рок-рога")
                // This is the second of three uses of copy_56cb25c6fa01. Its hash differs from the
                // -v2 branch, so each file is still checked against its own recorded digest before
                // the shared key is used.
                uiText(R.string.copy_56cb25c6fa01, "Рок-рога")
            else alt
        "rock-women-03" ->
            if (sha256 == "5767402de36f81675971228f8e32fcb99d3593abaa52ba4e21872c8c82529b32" &&
                alt == "Вокалистка")
                uiText(R.string.copy_3e960d5ce004, "Вокалистка")
            else alt
        "rock-women-04" ->
            if (sha256 == "3ba743c9a4de52acc4a2038e4d4783d74cf4f31b0f0fc17066b53346b4c80aff" &&
                alt == "Барабанщица")
                uiText(R.string.copy_c162e40b9051, "Барабанщица")
            else alt
        "rock-women-05" ->
            if (sha256 == "564952a1d12e757c1d7e14b2b3be8b7851bc97fedf1dfc2e8c4636733ccacb9a" &&
                alt == "Музыка в наушниках")
                // rock-05 passes the same key and the same text. Changing the text argument in
                // only one of the two branches would give uiText two different texts for one key.
                uiText(R.string.copy_121531694ec7, "Музыка в наушниках")
            else alt
        "rock-women-06" ->
            if (sha256 == "a381a4cb5ba55ddb9f30a5c89d878df15c178e35d50f70673bf4346dcd8122f4" &&
                alt == "Подруги чокаются")
                // rock-06 "Чокнуться" has its own key, copy_59405580d910. These two stickers do
                // not share a resource.
                uiText(R.string.copy_8301f656cd69, "Подруги чокаются")
            else alt
        "rock-women-07" ->
            if (sha256 == "221946a9be184fe202b2b3fc4d957d8e875d7c652dacd49c10baddf38e054860" &&
                alt == "Хедбэнгинг")
                uiText(R.string.copy_8997fd0a0bbc, "Хедбэнгинг")
            else alt
        "rock-women-08" ->
            if (sha256 == "41ff304913ab0ba2ca20e3b1f8df727436b3b7b5fcaf5107d742f072fed34b2e" &&
                alt == "После концерта")
                // This key, copy_219e01691607, is shared with rock-08. The alt text is identical,
                // but each branch checks its own hash.
                uiText(R.string.copy_219e01691607, "После концерта")
            else alt
        "rock-women-09" ->
            if (sha256 == "ad8c7cf3b6fb6ba28762faa1dbed684c025dfe72973df8b361d46cc509d33551" &&
                alt == "Любимый винил")
                // rock-09 uses "Винил" with copy_06d63f038612. The alt texts differ, and so do the
                // keys.
                uiText(R.string.copy_0c59c5008f2b, "Любимый винил")
            else alt
        "rock-01" ->
            if (sha256 == "1bedb51eaf628f406dd91b91375ed23a5421ca526cf60ae938bef4e948349176" &&
                alt == "Гитарист")
                // The rock ids 01 to 09 run parallel to rock-women 01 to 09. Three of them (02, 05
                // and 08) reuse keys from that run, and the rest have their own.
                uiText(R.string.copy_89d350c8f311, "Гитарист")
            else alt
        "rock-02" ->
            if (sha256 == "75ef0f4b99e713e3861206b39032100221181b58871130db187037cfec09dc33" &&
                alt == "Рок-рога")
                // This is the third use of copy_56cb25c6fa01. Example: id "rock-02" with its hash
                // and alt "Рок-рога" makes the same uiText call as rock-women-02 and
                // rock-women-02-v2.
                uiText(R.string.copy_56cb25c6fa01, "Рок-рога")
            else alt
        "rock-03" ->
            if (sha256 == "205cf99ac50e0ddc73bd2393116be36cb9bf0ef59a468cb0ce31786247f3de0b" &&
                alt == "Вокалист")
                uiText(R.string.copy_ed0e5e0c969d, "Вокалист")
            else alt
        "rock-04" ->
            if (sha256 == "abd636eaa0a396a292fccd5cf9ce6c6d471baf0d19bc2445c8b675e1fcd8ba0c" &&
                alt == "Барабанщик")
                // Example: id "rock-04" with alt "Барабанщик" but a hash that differs in one
                // character returns "Барабанщик" straight from alt, not from the resource.
                uiText(R.string.copy_5369d6548438, "Барабанщик")
            else alt
        "rock-05" ->
            if (sha256 == "07e93fe74709ed176d58191c9eef808fec7273d0ca2a57ca7ba60e8600f70718" &&
                alt == "Музыка в наушниках")
                // This is the second user of copy_121531694ec7. It is gated by the hash recorded
                // for rock-05's own file.
                uiText(R.string.copy_121531694ec7, "Музыка в наушниках")
            else alt
        "rock-06" ->
            if (sha256 == "be1c2647e11c59c6ff55ecc02cf4cd594b18b4ea7ad46bf9d6d1ca8b418ac955" &&
                alt == "Чокнуться")
                uiText(R.string.copy_59405580d910, "Чокнуться")
            else alt
        "rock-07" ->
            if (sha256 == "716eac58e5b985436ed7033fc5728b45dc17e140b238c0281d5166a1f2f53283" &&
                alt == "Прыжок в толпу")
                // Example: id "rock-07" with alt "Прыжок в толпу!" returns "Прыжок в толпу!" as
                // is, because the extra mark breaks equality.
                uiText(R.string.copy_2a01364a421e, "Прыжок в толпу")
            else alt
        "rock-08" ->
            if (sha256 == "c9897ac7c16b1ce921b601ac7f2fd0343daf37e6392ee3af70ce1d138091ee8c" &&
                alt == "После концерта")
                uiText(R.string.copy_219e01691607, "После концерта")
            else alt
        "rock-09" ->
            if (sha256 == "bb420661ec62abbfea4ef29cf428276e004157e89590dc0c55dffa4b37656e59" &&
                alt == "Винил")
                uiText(R.string.copy_06d63f038612, "Винил")
            else alt
        "work-01" ->
            if (sha256 == "f70a29e4a8294680896cd767b2fc52cc8d2567576d7befecf71d038dccead5dc" &&
                alt == "Завал бумагами")
                // The work branches follow the same pattern. The first one maps only the exact
                // pair of this hash and "Завал бумагами" to copy_486c140463b8.
                uiText(R.string.copy_486c140463b8, "Завал бумагами")
            else alt
        "work-02" ->
            if (sha256 == "6507e916d3bba9bf3ebd39e60982a1363501ab62d829b099edf85f003143ba66" &&
                alt == "Злой ноутбук")
                uiText(R.string.copy_221e8e077f01, "Злой ноутбук")
            else alt
        "work-03" ->
            if (sha256 == "6c5e4752ff334bfca432ed60e902265d5af1e041ff8b037a008f1d0ac66057b8" &&
                alt == "Головой об клавиатуру")
                uiText(R.string.copy_a69787071647, "Головой об клавиатуру")
            else alt
        "work-04" ->
            if (sha256 == "b506f4dd62f68c9d790631ea5e022ffded2b6ceb56436e3ad1b7d5f6febb66ca" &&
                alt == "Мозг на перекуре")
                uiText(R.string.copy_28bb2bc5caf5, "Мозг на перекуре")
            else alt
        "work-05" ->
            if (sha256 == "dcc98c3b9777b3070bd890d16292edb040326affb5592f79b78b3b8ebaac7256" &&
                alt == "Сделано")
                // Short alts such as "Сделано" are matched the same way. There is no partial
                // match, so "Сделано!" falls back.
                uiText(R.string.copy_8ea4a20a2420, "Сделано")
            else alt
        "work-06" ->
            if (sha256 == "a8060629e6ea5d70f44ef11d267074e1ad8c02921884ca8f1cadb0502680ab97" &&
                alt == "Огромный ключ")
                uiText(R.string.copy_0d9ce2a09a76, "Огромный ключ")
            else alt
        "work-07" ->
            if (sha256 == "4c5828ded0fd48817481ba51a9e4dc0dd94f7773db6c09a4b1ced118153aa530" &&
                alt == "Когда уже конец дня")
                uiText(R.string.copy_8c2d4fcadfce, "Когда уже конец дня")
            else alt
        "work-08" ->
            if (sha256 == "10d0d0334a8785223a94062e18f2e4ea8a28564ee2990a7e6fb16fcae4ce4bec" &&
                alt == "Запутался в проводах")
                uiText(R.string.copy_4d71919e4bb5, "Запутался в проводах")
            else alt
        "work-09" ->
            if (sha256 == "d278323e5b42be740645928920d13e3a42bebb09bfd205984675ba2aa49c3523" &&
                alt == "Свобода от работы")
                uiText(R.string.copy_00257ca987f3, "Свобода от работы")
            else alt
        "gross-classic-01" ->
            if (sha256 == "592bc8f38955cb7b9d110c9fc1ddd83f79cb30bb57f26802756610c3c7523c8e" &&
                alt == "Кучка с мухами")
                // gross-classic has sixteen branches, 01 through 16. Each one still pairs one hash
                // and one alt with one key.
                uiText(R.string.copy_04de109063c9, "Кучка с мухами")
            else alt
        "gross-classic-02" ->
            if (sha256 == "d4775a57136ede9d36245dc84b966bae8594a8f5054b7b36f6a07b85a7d7fc14" &&
                alt == "Зелёная лужа")
                uiText(R.string.copy_d221c6778922, "Зелёная лужа")
            else alt
        "gross-classic-03" ->
            if (sha256 == "de25307c508a5d0c5befc5e57bc3a271130a9b8d3ad6641774f785e851298944" &&
                alt == "Грязный унитаз")
                uiText(R.string.copy_e886587b67ba, "Грязный унитаз")
            else alt
        "gross-classic-04" ->
            if (sha256 == "b2fb364de9d0ef2fbd95797dd038d40762848c1563440a121e8a6c037ac842fc" &&
                alt == "Вантуз")
                uiText(R.string.copy_0a0e8f8040f9, "Вантуз")
            else alt
        "gross-classic-05" ->
            if (sha256 == "a871579b60036c5dbde696aff508300291aa642ee129d8b3cd9f10d4132e2d30" &&
                alt == "Туалетная бумага")
                // Example: id "gross-classic-05" with the recorded hash and alt "Туалетная бумага"
                // gives copy_ceb41b122d99. The id "gross-classic-5", without the zero, is not
                // listed and shows its alt.
                uiText(R.string.copy_ceb41b122d99, "Туалетная бумага")
            else alt
        "gross-classic-06" ->
            if (sha256 == "9829a3305a167895d43f965106fe35914105b0c456183d1d90223f784277e97b" &&
                alt == "Скомканная салфетка")
                uiText(R.string.copy_c85b9ef1dddb, "Скомканная салфетка")
            else alt
        "gross-classic-07" ->
            if (sha256 == "4e4b073be74610773c0613b77db068adab72090da530aad9b4df3d7de901bd78" &&
                alt == "Вонючий носок")
                uiText(R.string.copy_0fedaa1ee90b, "Вонючий носок")
            else alt
        "gross-classic-08" ->
            if (sha256 == "04e9565c280e39162eab6fb9ecc3933aa6807bd01d073977b81b8fb7520a4adc" &&
                alt == "Грязные трусы")
                uiText(R.string.copy_a4daab4977f8, "Грязные трусы")
            else alt
        "gross-classic-09" ->
            if (sha256 == "1b8aa5cfeda1d9f42011ddb00cdbe45796821195dba8a87915cbe3e138d071e5" &&
                alt == "Испорченная пицца")
                // This key is not the one used by household-05 "Плесневая пицца". Similar wording
                // does not link two entries; only an identical R.string id does.
                uiText(R.string.copy_84b7caad13f3, "Испорченная пицца")
            else alt
        "gross-classic-10" ->
            if (sha256 == "84c9296a680c94f7734b864a2a2b1b83e5c88f166539440cd407a4c85e381a15" &&
                alt == "Тухлое яйцо")
                uiText(R.string.copy_5f31158faa52, "Тухлое яйцо")
            else alt
        "gross-classic-11" ->
            if (sha256 == "fa6270402251f5db85e34d133f42e0c4d5d35b012c81141c32788c38506f87f6" &&
                alt == "Плесневый бутерброд")
                uiText(R.string.copy_355d66599b91, "Плесневый бутерброд")
            else alt
        "gross-classic-12" ->
            if (sha256 == "67d5b62c755d49941ee3f657aca0606ce57be13bb1497f57f1d5ddd8939230c9" &&
                alt == "Мусорный пакет")
                // household-09 reuses copy_4570c5180404 with the same alt "Мусорный пакет". Both
                // branches point at one resource while checking different hashes.
                uiText(R.string.copy_4570c5180404, "Мусорный пакет")
            else alt
        "gross-classic-13" ->
            if (sha256 == "609fc41612c5ae0249fa6ffea65af3e2c1995e0d6cf1cb537ac6ad2110400143" &&
                alt == "Таракан")
                uiText(R.string.copy_473482d25820, "Таракан")
            else alt
        "gross-classic-14" ->
            if (sha256 == "e13f3e056a0cd1ce5ffcfc0f0e8c015874a1c4e79f16c1b0b07eb7eeb4b9997e" &&
                alt == "Тухлая рыба")
                uiText(R.string.copy_b2ee51a603c7, "Тухлая рыба")
            else alt
        "gross-classic-15" ->
            if (sha256 == "93564f24fc2b947b1c2bd1844b3fb3b7ec2948d95b3e188f336573e919600721" &&
                alt == "Булькающая лужа")
                uiText(R.string.copy_6cff20890426, "Булькающая лужа")
            else alt
        "gross-classic-16" ->
            if (sha256 == "b9c8f206b670ed6013a705f37a788539c1b423ea05558da59ccf5e71b69cd6d5" &&
                alt == "Испорченные консервы")
                // This is the last gross-classic branch. Ids are compared exactly, so
                // "gross-classic-16" with a trailing space or any suffix is not listed and shows
                // its alt.
                uiText(R.string.copy_1e1d9ab54b96, "Испорченные консервы")
            else alt
        "pigeon-01" ->
            if (sha256 == "00c67548eff89eec31c0b18adf9eac0dab1da10b4c6ecd2e31624c2b20951124" &&
                alt == "Полная")
                // The pigeon group is the largest, 01 through 48, and each branch has its own
                // hash. Only pigeon-37 shares a key with another group, and pigeon-34 does not
                // call uiText.
                uiText(R.string.copy_0658ec1d0267, "Полная")
            else alt
        "pigeon-02" ->
            if (sha256 == "1dfb8835d91f962cc3c1072a48b162d0eaad8728303cea78842d96f9b8a30e06" &&
                alt == "Здарова, жопа!")
                uiText(R.string.copy_34bc8e8495ba, "Здарова, жопа!")
            else alt
        "pigeon-03" ->
            if (sha256 == "3a6e53802f98571b09bce5a8309243dbb180a7eebaf0b0490dd981cc037d13bd" &&
                alt == "Оделась, жду")
                uiText(R.string.copy_27cd1a2006d9, "Оделась, жду")
            else alt
        "pigeon-04" ->
            if (sha256 == "04639435e7e5a2ea601f1df8791a242bba859db70b4b6e79a7f815b8ff2b96b5" &&
                alt == "Деловая жопа")
                uiText(R.string.copy_d6d73b9d3562, "Деловая жопа")
            else alt
        "pigeon-05" ->
            if (sha256 == "23a886493bb368df6a02fa1db0c86f6d794ccee1235bb7ff99336658ee7d4736" &&
                alt == "Влюблённый голубь")
                uiText(R.string.copy_704b39153617, "Влюблённый голубь")
            else alt
        "pigeon-06" ->
            if (sha256 == "2e1998a506f06f2ae93a369161486b010acaa3e95976ae4063c96a3a282a8dfa" &&
                alt == "Жопа в мыле")
                uiText(R.string.copy_c6612283eb32, "Жопа в мыле")
            else alt
        "pigeon-07" ->
            if (sha256 == "76475f9f6686db7054d5d59c345a65571080f5dbbcf4dd69d73e657967bc2fb9" &&
                alt == "Я не плачу, я плачу")
                uiText(R.string.copy_fa299d5bc618, "Я не плачу, я плачу")
            else alt
        "pigeon-08" ->
            if (sha256 == "0522d94b3255d22cf4d46f9b4636c59629a91be4b0457d609b73d5ce18d5b808" &&
                alt == "Во!")
                // Example: id "pigeon-08" with the recorded hash and alt "Во!" gives
                // copy_5f9212d6784b. Alt "Во" without the mark gives "Во".
                uiText(R.string.copy_5f9212d6784b, "Во!")
            else alt
        "pigeon-09" ->
            if (sha256 == "544af9c0e558fb4c49cdb63733c4b17c428239f39183804d3c2d802b2e0d964e" &&
                alt == "Успею")
                uiText(R.string.copy_1bce751bf8a0, "Успею")
            else alt
        "pigeon-10" ->
            if (sha256 == "06f21cdd67abb2c4d740eefa3c9a1402d685900d424ba762d4762110047a4745" &&
                alt == "Пофиг, пляшем")
                uiText(R.string.copy_34ba8146a0c0, "Пофиг, пляшем")
            else alt
        "pigeon-11" ->
            if (sha256 == "469e46a95c0a65a8036e8d7edef1ec3f12316ba99ac38d7e322c68374dc8e3d7" &&
                alt == "Фартануло")
                uiText(R.string.copy_a3d456b72952, "Фартануло")
            else alt
        "pigeon-12" ->
            if (sha256 == "02018d082cc9ca2f6d3cefdc50aa80845ec9c697feb2e9f10cb729d0bd562943" &&
                alt == "Жопа в тепле")
                uiText(R.string.copy_7f5666821251, "Жопа в тепле")
            else alt
        "pigeon-13" ->
            if (sha256 == "608a5f1ffcd1d90ec2e85f800f1c80c15294accb371ebec648ae9b3301e7cc5d" &&
                alt == "Позвольте откланяться (я какать)")
                // The parentheses in this alt are ordinary characters in the compared string.
                // Nothing here parses or strips them.
                uiText(R.string.copy_f0a2f59c32a2, "Позвольте откланяться (я какать)")
            else alt
        "pigeon-14" ->
            if (sha256 == "f932c6c8c49ed19210c6bfdc075a5eb4642a76e53120ece13c7843084f2b660e" &&
                alt == "Моя работа")
                uiText(R.string.copy_097339755f7e, "Моя работа")
            else alt
        "pigeon-15" ->
            if (sha256 == "5b3281ae54c4d51688abb1d61172db8c506bbe6b21fb7063196961990059ab19" &&
                alt == "Сус")
                uiText(R.string.copy_6fcbbc1f4206, "Сус")
            else alt
        "pigeon-16" ->
            if (sha256 == "40086fe5e4a61a54071c3574ec41d92d6103d69a6778e4675c71a0629c36d94b" &&
                alt == "Булки сжали — и вперёд!")
                uiText(R.string.copy_7047418f5b95, "Булки сжали — и вперёд!")
            else alt
        "pigeon-17" ->
            if (sha256 == "afd29810f3cf5f40d121339579d5c0ab04c4c5f2e30c7b1fa8a2d8f5d600cde3" &&
                alt == "Какаиш?")
                uiText(R.string.copy_94443af4e77b, "Какаиш?")
            else alt
        "pigeon-18" ->
            if (sha256 == "743ce20cf094d3535598d65255068552fb875049ebcbda3b9823d254fae951f8" &&
                alt == "Покакаем и всё наладится")
                uiText(R.string.copy_a7e7060a166f, "Покакаем и всё наладится")
            else alt
        "pigeon-19" ->
            if (sha256 == "26fe4a14a399fb2268b6b40edfe5bd342ab146cd17dc327a2adaf11b0e90477b" &&
                alt == "Руки откуда надо")
                uiText(R.string.copy_c03ff03735be, "Руки откуда надо")
            else alt
        "pigeon-20" ->
            if (sha256 == "89512a9645cf8bd4d339d7bc0d7211e734ac06a39e17e7c4568b2fec93e001b7" &&
                alt == "Шевели батонами")
                uiText(R.string.copy_707a552a96c7, "Шевели батонами")
            else alt
        "pigeon-21" ->
            if (sha256 == "b63ed20c89c8fb5b0b6334e1e376c7e515e18f3df53b43ecd2e0be7d09790366" &&
                alt == "Вверх тормашками")
                uiText(R.string.copy_b0f071698569, "Вверх тормашками")
            else alt
        "pigeon-22" ->
            if (sha256 == "7d2f2fedfc3ddf8772643011b5f09ece5f473c6c8059baefd6a910764b54a5ba" &&
                alt == "Самая хитрая жопа")
                uiText(R.string.copy_a99759351bd8, "Самая хитрая жопа")
            else alt
        "pigeon-23" ->
            if (sha256 == "f54a95cdcae8202dc0aa3326ca76e0cc679772908c650f464fabcdf03cd021cd" &&
                alt == "Попу мыл?")
                uiText(R.string.copy_b795d307e7ea, "Попу мыл?")
            else alt
        "pigeon-24" ->
            if (sha256 == "13b17ce4c73f0f6879b64383f53c19cf28e142f68bfba8c7fd235cbf845d7c5d" &&
                alt == "Не хочешь срать — не мучай жопу")
                uiText(R.string.copy_1ad7f1b1a60d, "Не хочешь срать — не мучай жопу")
            else alt
        "pigeon-25" ->
            if (sha256 == "da42dc7ee9bd49a53ffdf1762c43540afd4c0ee77c15d3843d518f943ecdf7be" &&
                alt == "Есть ещё ягоды в ягодицах")
                uiText(R.string.copy_bc69ba2e385b, "Есть ещё ягоды в ягодицах")
            else alt
        "pigeon-26" ->
            if (sha256 == "e0ed85bd25f16734d5622267934714513d5540a3de3c78884b5aee4537570273" &&
                alt == "Согл")
                // Example: id "pigeon-26" with any hash other than the recorded one returns alt,
                // even when that alt is exactly "Согл".
                uiText(R.string.copy_b9d2e846b008, "Согл")
            else alt
        "pigeon-27" ->
            if (sha256 == "d24ea8e3ce565fc51c7c492257bc45cc054558b37c7fdba03289bc1930b5853f" &&
                alt == "В сердечках")
                uiText(R.string.copy_39f999645552, "В сердечках")
            else alt
        "pigeon-28" ->
            if (sha256 == "817626b4c86d4b466b16b461f9f1ad60240fa6138c8f9d75aa15d3ed48b56680" &&
                alt == "А мне?")
                uiText(R.string.copy_c1b8888ffbc7, "А мне?")
            else alt
        "pigeon-29" ->
            if (sha256 == "183261cd6f827029030a5f2de01f0addca6151a3e0ebcefe776c1fd2e227a1a5" &&
                alt == "Ищу приключений")
                uiText(R.string.copy_72f9a5aec1d1, "Ищу приключений")
            else alt
        "pigeon-30" ->
            if (sha256 == "877f4f3992d949391c31617ae8d90cfb6d0109ede3c377899bd6b744b486439c" &&
                alt == "Лежу, пержу")
                uiText(R.string.copy_d526c3e2fdad, "Лежу, пержу")
            else alt
        "pigeon-31" ->
            if (sha256 == "67d3f1b2bb3ea22880f22721c576c5477e50e6aae383c7fd81b00b851f9f5f18" &&
                alt == "Больше не теряй")
                uiText(R.string.copy_1f4f4f0c2124, "Больше не теряй")
            else alt
        "pigeon-32" ->
            if (sha256 == "7a1da8bf9d6f56390af2d6373305e6bff08009bdd79fe54c561bedbcb45a7a6e" &&
                alt == "Пу-пу-пу")
                uiText(R.string.copy_e70226ec1332, "Пу-пу-пу")
            else alt
        "pigeon-33" ->
            if (sha256 == "e032e029c4c0fa69f7b4d54c579e52c7a5af8e771bdb75dc0b29efbcc491a98e" &&
                alt == "Просит с большими глазами")
                // The next branch, pigeon-34, returns the literal "NO HORNY" instead of calling
                // uiText. Its text never goes through the resource lookup that the branches on
                // either side use.
                uiText(R.string.copy_e5afd37319ab, "Просит с большими глазами")
            else alt
        "pigeon-34" ->
            if (sha256 == "41a74d226e2d716418ed673e3343b0da9c6edbf5f46d7d666e4acd825f283640" &&
                alt == "NO HORNY")
                "NO HORNY"
            else alt
        "pigeon-35" ->
            if (sha256 == "08347a0d884a927150499b76aaa1e458c0abb7db9ff87f68428e0161082729e2" &&
                alt == "Дурачок")
                // The uiText pattern resumes after pigeon-34. copy_52b218535f2f is used only by
                // this branch.
                uiText(R.string.copy_52b218535f2f, "Дурачок")
            else alt
        "pigeon-36" ->
            if (sha256 == "a9a651246bb0c29ac71ea975f0affbc7970b9135d97bd90e182a4a5ac86195c6" &&
                alt == "Вижу препятствия — не вижу цели")
                uiText(R.string.copy_c1e50ef47c5c, "Вижу препятствия — не вижу цели")
            else alt
        "pigeon-37" ->
            if (sha256 == "75acfc0d5565b2eab20f56cd830d260fd3826802d95562f14f894c21cb96499d" &&
                alt == "Смущение")
                // This branch uses the same key and text as doodles-15 but is checked against
                // pigeon-37's own hash. A change to that one resource shows on both stickers.
                uiText(R.string.copy_1e60c221e2ca, "Смущение")
            else alt
        "pigeon-38" ->
            if (sha256 == "1c241089e057c435fef12c444705aa08b70366cbdc920c016fe45ce38a363cc2" &&
                alt == "Время срать, а мы не ели")
                uiText(R.string.copy_12f5bd6599aa, "Время срать, а мы не ели")
            else alt
        "pigeon-39" ->
            if (sha256 == "a757059426491719e1af6b3aa13344800d8a933403e12bf65e1a3ca8a4781847" &&
                alt == "Читает газету")
                uiText(R.string.copy_c09126421e84, "Читает газету")
            else alt
        "pigeon-40" ->
            if (sha256 == "f2afde5fc3fca8d8f9442ab94d89d8b6bc4ee588a47b4666ea35abb228ab1f17" &&
                alt == "Держи жопу")
                uiText(R.string.copy_8588727e69cd, "Держи жопу")
            else alt
        "pigeon-41" ->
            if (sha256 == "1fb72caedf2b8a3edc7baff1856ea7cecf5e53604c95a0a9df94a875b7b22719" &&
                alt == "Коричневая нота")
                // Example: id "pigeon-41" with alt "Коричневая нота" and the recorded hash gives
                // copy_c418ee806656. The same pair under id "pigeon-40" fails, because that branch
                // expects a different hash and alt.
                uiText(R.string.copy_c418ee806656, "Коричневая нота")
            else alt
        "pigeon-42" ->
            if (sha256 == "ae258640a7b54fc94335c8b8275d5c2fc2d486c32e895eb17c06fffbaabe91e1" &&
                alt == "Послушай меня, сестра")
                uiText(R.string.copy_9fc454177b9a, "Послушай меня, сестра")
            else alt
        "pigeon-43" ->
            if (sha256 == "8115f2d92cbcd7b300f432e868a81c754b7f1ae1cb3e995835f003db635df0ae" &&
                alt == "Сюда-а-а")
                uiText(R.string.copy_710865d6fe05, "Сюда-а-а")
            else alt
        "pigeon-44" ->
            if (sha256 == "3ad67712fa4cf43a1c3024feb7842297609da1270529cfa461990a6f54487161" &&
                alt == "Шутка")
                uiText(R.string.copy_293278ff42c9, "Шутка")
            else alt
        "pigeon-45" ->
            if (sha256 == "07a2ee68c50fe2907effe0ce1c278e0388d4b601c50636c1f60e30aa0a8fecd9" &&
                alt == "Да чтоб тебя проносило!")
                uiText(R.string.copy_4e09f90cecfd, "Да чтоб тебя проносило!")
            else alt
        "pigeon-46" ->
            if (sha256 == "9899a495d53758317855495fca640d880f208088e4aa6d9f9375dcadaee760a1" &&
                alt == "Обнимающиеся голуби")
                uiText(R.string.copy_523f31469468, "Обнимающиеся голуби")
            else alt
        "pigeon-47" ->
            if (sha256 == "406ee359f3a7ebdefd698791da2d39c1f32f6741a8767df399bbd5bf6707e876" &&
                alt == "Инвестировал в говно")
                uiText(R.string.copy_d0481a02c52f, "Инвестировал в говно")
            else alt
        "pigeon-48" ->
            if (sha256 == "b17fb46670c0557032a714f8156bf7b5beb32ef089b592701f75c37711358b20" &&
                alt == "Инсульт жопы")
                uiText(R.string.copy_d7f93162787e, "Инсульт жопы")
            else alt
        "care-01" ->
            if (sha256 == "f3173d68e37d1075a3ffb0ee8f5ea7f4a22cdd606b5446720cf29140d1d5401a" &&
                alt == "Передать кружку")
                // The care branches keep one hash per id like the rest. Each care key is used only
                // once in this property.
                uiText(R.string.copy_c0217b559751, "Передать кружку")
            else alt
        "care-02" ->
            if (sha256 == "dd5ebef84178c68564b672baf9e1c2a71e48d90d5f60f79407d70199b6a757dc" &&
                alt == "Обнять")
                uiText(R.string.copy_d72b5c4cdeba, "Обнять")
            else alt
        "care-03" ->
            if (sha256 == "21113c203303e1ec901d9588979d9ce40735a7d26ff9ac5daaf70d76c001e25c" &&
                alt == "Укрыть пледом")
                // Example: id "care-03" with the recorded hash and alt "Укрыть пледом" gives
                // copy_d2d66d820946. With alt "Укрыть пледом " (trailing space) it gives that raw
                // alt.
                uiText(R.string.copy_d2d66d820946, "Укрыть пледом")
            else alt
        "care-04" ->
            if (sha256 == "882076cef492e2b12d7a9b75a9bf77cc835df5064ff381d76a57142e7256b4a7" &&
                alt == "Подарить сердце")
                uiText(R.string.copy_73c2ce8dc57e, "Подарить сердце")
            else alt
        "care-05" ->
            if (sha256 == "6ea1dbd38ea2e4a2a9089726e5b5db468b4bc11a4e40f8b04e80a63d69752151" &&
                alt == "Кулачок")
                uiText(R.string.copy_04103fccb479, "Кулачок")
            else alt
        "care-06" ->
            if (sha256 == "a1857ddb60af04f16e083aa8f67327ef94a34c488d45b2b05d56e6bfb1475f81" &&
                alt == "Дать пять")
                uiText(R.string.copy_9aa10eaa1871, "Дать пять")
            else alt
        "care-07" ->
            if (sha256 == "aa8fc68327665f5e83fb2c8ecd04adde18c065c9635af45da32654c2ce035f5c" &&
                alt == "Цветок для тебя")
                uiText(R.string.copy_e958fd304575, "Цветок для тебя")
            else alt
        "care-08" ->
            if (sha256 == "3d7368de8d5d3fb23a0f604a8765e2f62a9244dba2b275e4dd96a0b26170bcbd" &&
                alt == "Спокойной ночи")
                uiText(R.string.copy_41bf0d435e75, "Спокойной ночи")
            else alt
        "care-09" ->
            if (sha256 == "b4ba504138bcaba564b7761009f5a4554bed188c0e734b649ca8b526c9aebfad" &&
                alt == "Укрыть от дождя")
                uiText(R.string.copy_19c7d79d6474, "Укрыть от дождя")
            else alt
        "doodles-01" ->
            if (sha256 == "faa90112c24b0f7d38e4d1231ed0229fb1d88ed8df4337f5c3f80d1169eb8be5" &&
                alt == "Коварный план")
                // Example: id "doodles-01" with the recorded hash and alt "Коварный план" gives
                // copy_aa3701da90c2. This holds even though the doodles-10 to 19 branches appear
                // earlier.
                uiText(R.string.copy_aa3701da90c2, "Коварный план")
            else alt
        "doodles-02" ->
            if (sha256 == "545aa2814f02f8bbc1ca75abab08e149deba674afa3ecd5f08316e95d6a09488" &&
                alt == "Безудержный смех")
                uiText(R.string.copy_16c35660f036, "Безудержный смех")
            else alt
        "doodles-03" ->
            if (sha256 == "531d2ffa5b01bf127a944390f6ebbb150cce528b8ddbb5545bbaaf95d9245075" &&
                alt == "Показывает язык")
                uiText(R.string.copy_014fbbc25882, "Показывает язык")
            else alt
        "doodles-04" ->
            if (sha256 == "bed0feb86e11947db9942f3a2016000ee89ef979296e18d07e0c62a44871e7c1" &&
                alt == "Влюблённость")
                uiText(R.string.copy_0c20f49ae832, "Влюблённость")
            else alt
        "doodles-05" ->
            if (sha256 == "27da75b1708ac84509f4d5364cad89830312be88b48e3e78d6ebd60dccc8525d" &&
                alt == "Шок")
                // Even a three-letter alt like "Шок" must be matched whole and with the same case.
                // "шок" falls back.
                uiText(R.string.copy_0538d7ae9c74, "Шок")
            else alt
        "doodles-06" ->
            if (sha256 == "0ef7280c7d6ce91d51eaa71713be19faa26ffd2f9babe0c92a462e33181e0bbb" &&
                alt == "Подозрение")
                uiText(R.string.copy_8754381db730, "Подозрение")
            else alt
        "doodles-07" ->
            if (sha256 == "71285ca1d131fe487242505d20a784167c6555c98b0c818c45f3b9441d9fcbd2" &&
                alt == "Рыдает")
                uiText(R.string.copy_cbdcd5e9f99b, "Рыдает")
            else alt
        "doodles-08" ->
            if (sha256 == "3181237beb00705f2d4f1e3bb20be9f9edcabd4e1f8b4e38ea764b45885ac416" &&
                alt == "Ярость")
                uiText(R.string.copy_0b4b33480620, "Ярость")
            else alt
        "doodles-09" ->
            if (sha256 == "820e7e7ef748056a4af70648e562f7292563fc2f965b85ac5a0c8fba929db20a" &&
                alt == "Тошнит")
                uiText(R.string.copy_361bb3454b7f, "Тошнит")
            else alt
        "doodles-20" ->
            if (sha256 == "ddbbfed234b82eb191db5dd0b2bfbb426845648f3d7ff90c87ccae395e530cd4" &&
                alt == "Мозг закипел")
                uiText(R.string.copy_697702c76620, "Мозг закипел")
            else alt
        "doodles-21" ->
            if (sha256 == "215bdc8509289376e18d897eca62843fe7aaa33c587cf1f5a886596d466701c3" &&
                alt == "Ой, что я натворил")
                uiText(R.string.copy_d91b5f1bf57f, "Ой, что я натворил")
            else alt
        "mushroom-01" ->
            if (sha256 == "560e291b3ac9c84dd3c42179b6b015414c780991245b89015a6f331b212b277f" &&
                alt == "ну привет")
                // The mushroom alts, like the phrases alts, are in lower case and are matched
                // exactly as written.
                uiText(R.string.copy_ddc968f4d8f1, "ну привет")
            else alt
        "mushroom-02" ->
            if (sha256 == "4e5b1ff988d304b7891559a89c6eefcab563b3e4b4fe106055572a8857202118" &&
                alt == "грибное утро")
                uiText(R.string.copy_da13bae79a2d, "грибное утро")
            else alt
        "mushroom-03" ->
            if (sha256 == "a32ec020ed9e195a58876bb10d0eff42b1814ee19743f488506f7008ac32a42d" &&
                alt == "я в шляпе")
                uiText(R.string.copy_43a8d24ab05e, "я в шляпе")
            else alt
        "mushroom-04" ->
            if (sha256 == "668a2a5ad307b4d624a3fc37343d16a710ad0d255bc955db1e2a473bef3f5fac" &&
                alt == "благостно")
                // copy_15399e1d338e is shared with phrases-03, whose alt is the same word. Each of
                // the two branches is gated by its own hash.
                uiText(R.string.copy_15399e1d338e, "благостно")
            else alt
        "mushroom-05" ->
            if (sha256 == "e5b361efc46354cd4096c4a3833997a76ff5f64f0cec6ec5c0767c71246c851b" &&
                alt == "обнимашки")
                uiText(R.string.copy_f8e602e5303c, "обнимашки")
            else alt
        "mushroom-06" ->
            if (sha256 == "fb1863a4fb852ed0bf599a2bcb4891b9ceced24ed6c7314baa0d1c9c2267e0b7" &&
                alt == "расту над собой")
                // Example: id "mushroom-06" with the recorded hash and alt "расту над собой" gives
                // copy_4b3fc3510d59. The same alt stored under id "mushroom-6" returns the alt.
                uiText(R.string.copy_4b3fc3510d59, "расту над собой")
            else alt
        "mushroom-07" ->
            if (sha256 == "e7aa9b381172cb070bb7ba1c98b0c41e06ea5ff02bebf8e9396d4c5a1de1a0f3" &&
                alt == "созрел")
                uiText(R.string.copy_fb4af1551652, "созрел")
            else alt
        "mushroom-08" ->
            if (sha256 == "7f9666286678df8ae498357117dd77702526f27f85160d5243a5e987604c8a57" &&
                alt == "я не тормоз, я гриб")
                uiText(R.string.copy_db4200b08f61, "я не тормоз, я гриб")
            else alt
        "mushroom-09" ->
            if (sha256 == "05cd6699876a1b4533e039fd9d2b58c29bab908d62a6d1719ed66bcc24658327" &&
                alt == "есть контакт")
                uiText(R.string.copy_f12bbf0339ea, "есть контакт")
            else alt
        "mushroom-10" ->
            if (sha256 == "0048781672cd87968cf05dac9db4297e003439558a044f3a7dfef79889519b4e" &&
                alt == "пошумим")
                uiText(R.string.copy_2cdc3590f3ea, "пошумим")
            else alt
        "mushroom-11" ->
            if (sha256 == "2906bb53e4596fa42676f5c410e77aee1903266ff9944ad5d2d2ef0c2d3f694c" &&
                alt == "чай будешь?")
                uiText(R.string.copy_4a10503809cb, "чай будешь?")
            else alt
        "mushroom-12" ->
            if (sha256 == "c5ae57762898555d4b0272f0953c0dd895c7b70a78fe704911ce8a98360c8f6a" &&
                alt == "меня накрыло")
                uiText(R.string.copy_fb9e546082ff, "меня накрыло")
            else alt
        "mushroom-13" ->
            if (sha256 == "1fa2593c77f4db8cdbb16581f58a5011b7eceb64e9173402642c1e17a702ae6e" &&
                alt == "споры закончены")
                uiText(R.string.copy_3de04296aa06, "споры закончены")
            else alt
        "mushroom-14" ->
            if (sha256 == "09ff1cef3c0e4579144dac92ecc907ced39e22abc1b8a3362025d06daaa21a27" &&
                alt == "всё пучком")
                uiText(R.string.copy_17f72a4cddc7, "всё пучком")
            else alt
        "mushroom-15" ->
            if (sha256 == "b094ff3f2cfea61f0aba2bc012a15af27e170c86d4ffea259b2d6c1f479b532f" &&
                alt == "тихий час")
                uiText(R.string.copy_b342686c6ab2, "тихий час")
            else alt
        "mushroom-16" ->
            if (sha256 == "1db6965e9126db9d490d7f7d5d8260f4a22514d976699b449ef3cd4b20dbbb46" &&
                alt == "жизнь удалась")
                uiText(R.string.copy_c113080487e8, "жизнь удалась")
            else alt
        "household-01" ->
            if (sha256 == "64f23d452b50eecc0139f2407c01967023c305453f8caa0fb8f1c626074e7a8a" &&
                alt == "Король говна")
                // The household keys are used only here, except household-09, which reuses a key
                // from gross-classic.
                uiText(R.string.copy_0c121b18e26b, "Король говна")
            else alt
        "household-02" ->
            if (sha256 == "5fc26ae2205d09185101213926806dc5885e3f8f834495b8c85e7accc780efa5" &&
                alt == "Унитаз с вантузом")
                uiText(R.string.copy_c6bd33d57d40, "Унитаз с вантузом")
            else alt
        "household-03" ->
            if (sha256 == "3ab62c924d7bdd81407442ab34b3b6f6948522dd5885bf4effaf3a86ce188ca5" &&
                alt == "Усталый рулон")
                uiText(R.string.copy_824c717b3173, "Усталый рулон")
            else alt
        "household-04" ->
            if (sha256 == "dc63392df27f6fef6be3e2124ca57076eb7b9f723f3ad42e72a694dbcda859e9" &&
                alt == "Носок")
                // gross-classic-07 "Вонючий носок" keeps a separate key from this one. Only the
                // full alt text and the key chosen in each branch decide what is shown.
                uiText(R.string.copy_4531aa7d4bf9, "Носок")
            else alt
        "household-05" ->
            if (sha256 == "6f85e2b32344d8ce1fbc913fc53df2615b2f38d8eaf0a34391e3a531d6db0043" &&
                alt == "Плесневая пицца")
                uiText(R.string.copy_a488aa5aec37, "Плесневая пицца")
            else alt
        "household-06" ->
            if (sha256 == "9dade4309a015726f670ac8072ce05ceefb2595a88a4785aec8892593ae87980" &&
                alt == "Погоня за запахом")
                uiText(R.string.copy_fe65a5feeec4, "Погоня за запахом")
            else alt
        "household-07" ->
            if (sha256 == "e512ff9f6c063a7acbdefcb004ee8f3e21fe565166216cbc16c463384bf622a9" &&
                alt == "Таракан отдыхает")
                uiText(R.string.copy_efe4408f0b9b, "Таракан отдыхает")
            else alt
        "household-08" ->
            if (sha256 == "b57c79dd051d04d7ebb94852a0be7fc34f37195bf792ac42af797fcec620fda4" &&
                alt == "Невинное облачко")
                uiText(R.string.copy_b94143610978, "Невинное облачко")
            else alt
        "household-09" ->
            if (sha256 == "00f24e4fa8792197b980ee2a135abd5a556c9b1aa277d2fae0bb2f56d4a552dd" &&
                alt == "Мусорный пакет")
                // This branch reuses copy_4570c5180404 from gross-classic-12. Both stickers show
                // whatever that single resource resolves to.
                uiText(R.string.copy_4570c5180404, "Мусорный пакет")
            else alt
        "phrases-01" ->
            if (sha256 == "b4f78e7c221ca3cadb8df250c41cabb8a6b10899c94fb1ca7e3de3735ad4fc06" &&
                alt == "йеебой")
                uiText(R.string.copy_590ce68bee34, "йеебой")
            else alt
        "phrases-02" ->
            if (sha256 == "fc7a3e78fbb83f0fb826c52311dabc2704bdde485cd83fd809165a46b0b02754" &&
                alt == "фак йее")
                uiText(R.string.copy_9c3c75bf984b, "фак йее")
            else alt
        "phrases-03" ->
            if (sha256 == "c0133d8ba1179cb9e8ec3423bef2995b68293c128f6fcd0da46682e52dc90c58" &&
                alt == "благостно")
                // This is the second user of copy_15399e1d338e, after mushroom-04. The hash
                // recorded here belongs to phrases-03's own file.
                uiText(R.string.copy_15399e1d338e, "благостно")
            else alt
        "phrases-04" ->
            if (sha256 == "ff5f85155b52cc276f10466f93bc0f2eb0a00d512295220632c927e78549b6ea" &&
                alt == "come to papa")
                "come to papa"
            else alt
        "phrases-05" ->
            if (sha256 == "7afac06ef072c6fd5858685c71b71634abeb3e711d35d707a18f3d324ad8290a" &&
                alt == "иди обниму")
                // This branch follows phrases-04, which, like pigeon-34, returns its Latin-letter
                // alt literally rather than a uiText result. The usual pattern resumes here.
                uiText(R.string.copy_1b9f50d8281e, "иди обниму")
            else alt
        "phrases-06" ->
            if (sha256 == "979637c4d5467a2851f129191f164b1f0f9cb112fe3e98a82694b57eb7b3520a" &&
                alt == "целую нежно")
                uiText(R.string.copy_ce49f4d58123, "целую нежно")
            else alt
        "phrases-07" ->
            if (sha256 == "d1cfd9d65a6c851d2edd76474c8d686f2b7c388175b966e6abcc6a25913791e1" &&
                alt == "целую в булочку")
                uiText(R.string.copy_86b1954bb0af, "целую в булочку")
            else alt
        "phrases-08" ->
            if (sha256 == "67efef9bab9b52dc198b53eaf5e68820b757e9f9baba16fe3d93b825d65cee60" &&
                alt == "ну всё, я великолепен")
                uiText(R.string.copy_a003bd893867, "ну всё, я великолепен")
            else alt
        "phrases-09" ->
            if (sha256 == "afbe38a69ac982455e2f6311e1cc13271e13b40fae74bfe1fa5aa41b19e72c72" &&
                alt == "обожаю этот дурдом")
                // This is the last listed id. After it, the else returns alt for every sticker id
                // not named above, including ids that share a prefix with a known group.
                uiText(R.string.copy_d1e8882a00d8, "обожаю этот дурдом")
            else alt
        else -> alt
    }

// Display text helpers for sticker labels and sticker pack titles.
val Sticker.displayLabel: String get() = uiText(R.string.copy_02176ba32867, "Стикер: {0}", displayAlt)

/**
 * Pack titles work like sticker alts but with no hash or title check: a known pack id alone
 * selects the uiText key, and any other id returns the pack's own title. Example: a pack with id
 * "rock-women" gets copy_520305630eee whatever its title field holds, while "rock-women-2" matches
 * nothing and shows title. "rock" and "rock-women" are separate exact entries, so the longer id is
 * never caught by the shorter one.
 */
val StickerPack.displayTitle: String get() = when (id) {
    "household" -> uiText(R.string.copy_170f4c882ccf, "Бытовой срам")
    "work" -> uiText(R.string.copy_83a6e70b18c5, "Работа достала")
    "care" -> uiText(R.string.copy_957a06fad1c6, "Забота")
    "phrases" -> uiText(R.string.copy_10253c3f9c69, "Фразовый угар")
    "doodles" -> uiText(R.string.copy_b6436050ff64, "Безумные каракули")
    "morning" -> uiText(R.string.copy_31eebc822a4b, "Утро и кофе")
    "mushroom" -> uiText(R.string.copy_bdd6d9a712c4, "Весёлый Гриб")
    "pigeon" -> uiText(R.string.copy_9a82e2a4795f, "Потрёпанный голубь")
    "gross-classic" -> uiText(R.string.copy_64fbc5047291, "Гротескные предметы")
    "rock" -> uiText(R.string.copy_e0fedc2388d2, "Рок и угар")
    "innuendo" -> uiText(R.string.copy_984923076fa2, "Похабные намёки")
    "rock-women" -> uiText(R.string.copy_520305630eee, "Рокерши")
    else -> title
}
