package com.mineto.forum.plugin.base

import android.content.Context
import java.util.ServiceLoader

/**
 * Plugin Manager for loading and managing plugins
 */
class PluginManager private constructor() {
    
    companion object {
        @JvmField val instance: PluginManager = PluginManager()
        fun getInstance(): PluginManager = instance
    }
    
    private val plugins = mutableListOf<IForumPlugin>()
    private val adapters = mutableListOf<IForumAdapter>()
    
    /**
     * Initialize and load all plugins
     */
    fun init(context: Context) {
        // Load plugins via ServiceLoader
        val serviceLoader = ServiceLoader.load(IForumPlugin::class.java, context.classLoader)
        val iterator = serviceLoader.iterator()
        
        // Each call appends every discovered plugin again, so a second init holds duplicates; the
        // lookups below return the first match.
        while (iterator.hasNext()) {
            val plugin = iterator.next()
            plugins.add(plugin)
            // The plugin is listed before its init runs, so one whose init throws stays listed and
            // the rest are not loaded.
            plugin.init(context)
            
            // If it's a forum adapter, register it
            if (plugin is IForumAdapter) {
                // Adapters are the same instances held in plugins, so release reaches them too.
                adapters.add(plugin)
            }
        }
    }
    
    /**
     * Get plugin by ID
     */
    fun getPlugin(id: String): IForumPlugin? {
        return plugins.find { it.pluginId == id }
    }
    
    /**
     * Get forum adapter by ID
     */
    fun getForumAdapter(id: String): IForumAdapter? {
        return adapters.find { it.pluginId == id }
    }
    
    /**
     * Get all forum adapters
     */
    fun getAllForumAdapters(): List<IForumAdapter> = adapters.toList()
    
    /**
     * Get forum adapter by URL
     */
    fun getForumAdapterByUrl(url: String): IForumAdapter? {
        return adapters.find { it.isSupport(url) }
    }
    
    /**
     * Release all plugins
     */
    fun release() {
        plugins.forEach { it.release() }
        plugins.clear()
        adapters.clear()
    }
}
