package sa.ralrelin.routing

import org.json.JSONObject

/**
 * Arabic turn guidance built from a maneuver's type code, roundabout exit
 * count and first street name.
 */
fun arabicManeuver(m: JSONObject): String {
    // optInt yields 0 when "type" is absent, so a missing code, like any unlisted code such as
    // 30–36, falls through to the else phrase.
    val base = when (m.optInt("type")) {
        1, 2, 3 -> "ابدأ السير"
        4 -> "وصلت إلى الوجهة"
        5 -> "الوجهة على اليمين"
        6 -> "الوجهة على اليسار"
        7, 8, 22 -> "تابع السير مباشرة"
        9 -> "اتجه قليلاً يميناً"
        10 -> "انعطف يميناً"
        11 -> "انعطف بشدة يميناً"
        12 -> "استدر للخلف يميناً"
        13 -> "استدر للخلف يساراً"
        14 -> "انعطف بشدة يساراً"
        15 -> "انعطف يساراً"
        16 -> "اتجه قليلاً يساراً"
        17 -> "اسلك المنحدر أمامك"
        18 -> "اسلك المنحدر يميناً"
        19 -> "اسلك المنحدر يساراً"
        20 -> "اسلك المخرج يميناً"
        21 -> "اسلك المخرج يساراً"
        23 -> "الزم اليمين"
        24 -> "الزم اليسار"
        25 -> "اندمج مع الطريق"
        26 -> "ادخل الدوار"
        27 -> "اخرج من الدوار"
        28 -> "اركب العبّارة"
        29 -> "غادر العبّارة"
        37 -> "اندمج يميناً"
        38 -> "اندمج يساراً"
        else -> "اتبع الطريق المظلل"
    }
    val names = m.optJSONArray("street_names")
    // Both a missing "street_names" array and an empty one give "", so no street suffix is
    // appended.
    val street = names?.optString(0) ?: ""
    val exit = m.optInt("roundabout_exit_count", 0)
    // The exit count is shown only with type 26. Example: type 26, count 2, street "X" gives base
    // + " · المخرج 2 · X". A count of 0 adds nothing.
    val exitNote = if (m.optInt("type") == 26 && exit > 0) " · المخرج $exit" else ""
    return base + exitNote + if (street.isNotBlank()) " · $street" else ""
}
