/*
 * Keeps permission entries keyed by name, fills them from a JSON array, and returns an empty entry
 * for names it does not know.
 */
package com.valmevio.cofigkit.lib.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valmevio.cofigkit.bean.PermissionBean

class PermissionManager {
    var permissions: HashMap<String, PermissionBean> = hashMapOf()

    /**
     * On a miss it returns a new default PermissionBean, which is not stored in the map.
     */
    fun getPermission(name: String) = permissions[name] ?: PermissionBean()

    fun parsePermission(content: String?) {
        // Null or empty text leaves the map unchanged.
        if (content.isNullOrEmpty()) {
            return
        }
        val type = object : TypeToken<List<PermissionBean>>() {}.type
        val permissionList: List<PermissionBean> = Gson().fromJson(content, type)
        for (permission in permissionList) {
            // A later entry with the same name replaces an earlier one; the map is never cleared,
            // so repeated parses merge.
            permissions[permission.name] = permission
        }
    }

}
