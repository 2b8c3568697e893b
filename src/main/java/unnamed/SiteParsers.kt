package unnamed

import java.util.regex.Pattern

/** A site's page parser: its URL patterns, one page request, the media its page names. */
open class SiteParser(private val site: String, vararg patterns: String) : GenericExtractor() {
    private val urlPatterns = patterns.map { Pattern.compile(it) }

    override fun sourceName(): String = site

    override fun matches(url: String): Boolean = urlPatterns.any { it.matcher(url).matches() }
}

class FirstSiteParser : SiteParser("tiktok", "(?i)https?://([a-zA-Z0-9-]+\\.)?tiktok\\.com/.*")

class SecondSiteParser : SiteParser("vimeo", "(?i)https?://([a-zA-Z0-9-]+\\.)?vimeo\\.com/.*")

class ThirdSiteParser : SiteParser("telegram", "(?i)https?://(www\\.)?(t|telegram)\\.me/.*")

class FourthSiteParser : SiteParser(
    "pinterest", "(?i)https?://([a-zA-Z0-9-]+\\.)?pinterest\\.[a-z.]{2,6}/.*", "(?i)https?://pin\\.it/.*"
)

class LazyHolder : SiteParser("twitch", "(?i)https?://([a-zA-Z0-9-]+\\.)?twitch\\.tv/.*")

class ClientSetup : SiteParser("capcut", "(?i)https?://([a-zA-Z0-9-]+\\.)?capcut\\.(com|net)/.*")

class NinthSiteParser : SiteParser("likee", "(?i)https?://([a-zA-Z0-9-]+\\.)?likee\\.(video|com)/.*")

class ClientSetupAlt : SiteParser("moj", "(?i)https?://([a-zA-Z0-9-]+\\.)?mojapp\\.in/.*")

class TwelfthSiteParser : SiteParser("pornhub", "(?i)https?://([a-zA-Z0-9-]+\\.)?pornhub\\.(com|org|net)/.*")

class ThirteenthSiteParser : SiteParser("xhamster", "(?i)https?://([a-zA-Z0-9-]+\\.)?xhamster\\d*\\.(com|desi|one)/.*")

class FourteenthSiteParser : SiteParser(
    "facebook", "(?i)https?://([a-zA-Z0-9-]+\\.)?facebook\\.com/.*", "(?i)https?://fb\\.watch/.*"
)

// The code names no further site: these match nothing.
class FifteenthSiteParser : SiteParser("")

class SeventeenthSiteParser : SiteParser("")

class EighteenthSiteParser : SiteParser("")

class NineteenthSiteParser : SiteParser("")

class TwentiethSiteParser : SiteParser("")

class TwentyFirstSiteParser : SiteParser("")

class TwentySecondSiteParser : SiteParser("")
