/*
 * Describes one promoted app, built from mediation settings: fixed demo kits for special setting
 * values, or a kit parsed from JSON. Content fields are picked by the same bit values that
 * KitCache uses for entry types. The delay is read by KitCache as the refresh interval in minutes.
 */
package com.cleversolutions.targetad

import android.os.Build
import android.text.Html
import androidx.annotation.Keep
import com.cleversolutions.ads.mediation.MediationInfo
import com.google.gson.Gson
import java.util.Locale

/**
 * Kept from shrinking because Gson fills the fields by reflection in fromMediationInfo.
 */
@Keep
class TargetAdKit(
    var alias: String = "",
    var suffix: String = "",
    var icon: String? = null,
    var title: String? = null,
    var promo: String? = null,
    var video: String? = null,
    var playable: String? = null,
    var delay: Int = 1440,
    var hits: Short = 1,
    var langs: Array<String>? = null,
    var banner_url: String? = null,
    var inter_url: String? = null,
    var reward_url: String? = null
) {

    fun isPlayable() = !playable.isNullOrEmpty()

    fun isVideo() = !video.isNullOrEmpty()

    fun isAny() = alias == any_alias

    fun isPlug() = suffix == plug_suffix

    /**
     * Maps one type bit to its content field; a combined mask such as 3 or an unknown bit gives
     * null.
     */
    fun getContent(type: Int): String? = when (type) {
        1 -> icon
        2 -> promo
        4 -> video
        8 -> playable
        else -> null
    }

    /**
     * Turns HTML in the title into plain text, using the flags overload on Android N and above,
     * and falls back to "Application" when no title is set.
     */
    fun getRealTitle(): String {
        val t = title
        return if (t != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(t, 0).toString()
            else Html.fromHtml(t).toString()
        } else "Application"
    }

    companion object {
        private const val super_hippo_icon = "lh3.googleusercontent.com/nIEqvrt-N-1MMSwtrB7GSni1LaTo9h0Z90lV7ftCJj3NQVS9CJyACvsszKqvg1b-y34=s180"

        const val default_content = "default"
        const val any_alias = "any"
        const val plug_suffix = "plug"
        const val demo_playable_ad = "Playable"

        /**
         * One shared instance is returned for every empty settings string.
         */
        val any = TargetAdKit(alias = any_alias)

        /**
         * Empty settings give the shared any kit, and demo mode gives a fixed demo kit whatever
         * the settings say. The values plug and Playable pick fixed sample kits; any other value
         * is parsed as JSON.
         */
        fun fromMediationInfo(info: MediationInfo): TargetAdKit {
            val settings = info.settings
            if (settings.isEmpty()) return any
            if (info.isDemo()) {
                return TargetAdKit(
                    "com.example.demogame",
                    icon = super_hippo_icon,
                    title = "Demo application",
                    hits = 5,
                    banner_url = "demo-ads.example",
                    inter_url = "demo-ads.example",
                    reward_url = "demo-ads.example"
                )
            }
            when (settings) {
                plug_suffix -> return TargetAdKit(
                    "com.example.demogame",
                    suffix = plug_suffix,
                    icon = super_hippo_icon,
                    title = "Sample Adventure Game",
                    promo = default_content,
                    video = default_content
                )
                demo_playable_ad -> return TargetAdKit(
                    "com.example.demogame",
                    icon = super_hippo_icon,
                    title = "Demo playable application",
                    promo = default_content,
                    video = default_content,
                    playable = "playable-demo.example/WebView/"
                )
                else -> {
                    // A parsed kit needs a non-empty icon and title. If langs is non-empty, it
                    // must also contain the device language code, or an exception is thrown to the
                    // caller.
                    val kit = Gson().fromJson(settings, TargetAdKit::class.java)
                    val icon = kit.icon
                    if (icon == null || icon.isEmpty()) throw Exception("Incomplete data")
                    val title = kit.title
                    if (title == null || title.isEmpty()) throw Exception("Incomplete data")
                    val langs = kit.langs
                    if (langs != null && langs.isNotEmpty() && !langs.contains(Locale.getDefault().language)) {
                        throw Exception("Not supported ${Locale.getDefault().language}")
                    }
                    return kit
                }
            }
        }
    }
}
