/*
 * Holds lookup tables of configured services, built from the watched services.json file when the
 * object is first used and rebuilt whenever the file's observable emits a change. applyConfig
 * parses the file into an ID map, a content-domain map and a read-later list, then assigns all
 * three fields. The public getters only read those fields and return empty collections while
 * nothing has loaded.
 */
package flipboard.service

import flipboard.json.JsonParser
import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import rx.functions.Action1

/**
 * Keeps track of configured services.
 */
public object ConfigServiceRegistry {
    /**
     * Null until a parse succeeds; a failed read or parse keeps the previous values.
     */
    private var servicesById: Map<String, ConfigService>? = null
    private var servicesByDomain: Map<String, ConfigService>? = null
    private var readLaterServices: List<ConfigService>? = null

    init {
        val cal = FlipboardManager.getService("services.json")
        applyConfig(cal)

        // Reload whenever services.json changes
        cal.asObservable().doOnNext(Action1<WatchedFile> { applyConfig(it) }).subscribe()
    }

    @JvmStatic
    private fun applyConfig(aa: WatchedFile) {
        val data = aa.readLocalBytes()
        if (data != null) {
            val services = JsonParser.parse(data, ConfigServices::class.java)
            if (services != null) {
                val byId = mutableMapOf<String, ConfigService>()
                val byDomain = mutableMapOf<String, ConfigService>()
                for (service in services.services) {
                    service.fromServer = true

                    // If two services share an ID, the later one in the list replaces the earlier
                    // one.
                    byId[service.id] = service

                    val domains = service.contentDomainURLs
                    if (domains != null) {
                        for (domain in domains) {
                            // If two services list the same domain, the later one in the list
                            // keeps it.
                            byDomain[domain] = service
                        }
                    }
                }

                val readLaterSvcs = services.readLaterServices
                if (readLaterSvcs != null) {
                    for (service in readLaterSvcs) {
                        // Read-later services share the ID map and replace a main service with the
                        // same ID; unlike main services, they are not marked fromServer.
                        byId[service.id] = service
                    }
                }

                readLaterServices = services.readLaterServices
                servicesById = byId
                servicesByDomain = byDomain
            }
        }
    }

    /**
     * Returns the known [ConfigService]s keyed by their ID.
     */
    @JvmStatic
    public fun getServicesById(): Map<String, ConfigService> {
        return servicesById ?: emptyMap()
    }

    /**
     * Returns the known [ConfigService]s keyed by the content domains they contain.
     */
    @JvmStatic
    public fun getServicesByDomain(): Map<String, ConfigService> {
        return servicesByDomain ?: emptyMap()
    }

    /**
     * Returns all available services from which a user can read articles later.
     */
    @JvmStatic
    public fun getReadLaterServices(): List<ConfigService> {
        return readLaterServices ?: emptyList()
    }
}
