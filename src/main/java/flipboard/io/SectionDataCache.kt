package flipboard.io

import flipboard.app.AppInfo
import flipboard.json.JsonParser
import flipboard.json.TypeReference
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.AppManager
import flipboard.service.Section
import rx.Observable
import java.io.File
import java.lang.reflect.Type
import java.net.URLEncoder

/**
 * Keeps each section's items and sidebar groups on disk, so a section shows its last content at
 * once and offline, and keeps the sections' metadata by remote id. Everything is stored as JSON in
 * the app's files, one folder per user and section; reads and writes block, so they belong off
 * the main thread.
 */
object SectionDataCache {
    private val sectionsDir: File by lazy { File(AppInfo.app.filesDir, "sections") }
    private val metaStore: MetaStore by lazy { MetaStore(File(AppInfo.app.filesDir, "section-meta")) }
    private val itemsType: Type = object : TypeReference<List<FeedItem>>() {}.type
    private val sidebarGroupsType: Type = object : TypeReference<List<SidebarGroup>>() {}.type

    @JvmStatic
    fun metaStore(): MetaStore = metaStore

    @JvmStatic
    fun readItems(section: Section): List<FeedItem> {
        return read<List<FeedItem>>(File(sectionDir(section), "items.json"), itemsType) ?: emptyList()
    }

    /** Reads the stored items when subscribed to. */
    @JvmStatic
    fun loadItems(section: Section): Observable<List<FeedItem>> {
        return Observable.fromCallable { readItems(section) }
    }

    /** Reads the stored sidebar groups when subscribed to; none stored gives an empty list. */
    @JvmStatic
    fun readSidebarGroups(section: Section): Observable<List<SidebarGroup>> {
        return Observable.fromCallable {
            read<List<SidebarGroup>>(File(sectionDir(section), "sidebar.json"), sidebarGroupsType) ?: emptyList()
        }
    }

    @JvmStatic
    fun writeItems(section: Section) {
        write(File(sectionDir(section), "items.json"), section.items)
    }

    @JvmStatic
    fun writeSidebarGroups(section: Section) {
        write(File(sectionDir(section), "sidebar.json"), section.sidebarGroups ?: emptyList<SidebarGroup>())
    }

    /** Removes the section's stored items and sidebar groups. */
    @JvmStatic
    fun clear(section: Section) {
        sectionDir(section).deleteRecursively()
    }

    /** The section's folder among the current user's, so that each user's items stay apart. */
    private fun sectionDir(section: Section): File =
            File(File(sectionsDir, fileName(AppManager.currentUser().uid)), fileName(section.tocSection.remoteid))

    /**
     * Stored metadata of sections, one JSON file for each key.
     */
    class MetaStore(private val dir: File) {

        fun <T> get(key: String, type: Class<T>): T? = read(File(dir, fileName(key)), type)

        fun put(key: String, value: Any) {
            write(File(dir, fileName(key)), value)
        }
    }
}

/** A remote id such as "auth/flipboard/user/1" made safe as one file name. */
private fun fileName(key: String): String = URLEncoder.encode(key, "UTF-8")

/** The file's JSON as the given type; null when the file is missing or cannot be parsed. */
private fun <T> read(file: File, type: Type): T? {
    return if (file.exists()) JsonParser.parse<T>(file.readBytes(), type) else null
}

private fun write(file: File, value: Any) {
    file.parentFile?.mkdirs()
    JsonParser.writeToFile(value, file)
}
