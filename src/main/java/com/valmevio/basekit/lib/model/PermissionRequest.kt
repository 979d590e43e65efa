/*
 * Describes a permission request as a list of permission names, a tip text and an optional
 * listener. Instances come either from the two-argument constructor, which leaves the listener
 * null, or from PermissionRequestBuilder, which gathers values through chained setters and copies
 * them into a new request in createRequest.
 */
package com.valmevio.basekit.lib.model

import com.valmevio.basekit.kit.permission.PermissionListener

/**
 *权限请求
 */

class PermissionRequest private constructor() {
    //权限集合
    var mPermissions: Array<String> = arrayOf()
        private set
    //提醒文案
    var mTipContent: String = ""
        private set
    //回调
    var mPermissionListener: PermissionListener? = null
        private set

    /**
     * Sets only permissions and tip text, so mPermissionListener stays null for requests built
     * this way.
     */
    constructor(permissions: Array<String>, tipContent: String) : this() {
        mPermissions = permissions
        mTipContent = tipContent
    }

    class PermissionRequestBuilder {
        private val permissions: MutableList<String> = ArrayList()
        private var tipContent: String = ""
        private var permissionListener: PermissionListener? = null

        /**
         * Both setPermissions overloads append rather than replace, so repeated calls add up,
         * duplicates included.
         */
        fun setPermissions(permissions: Array<String>): PermissionRequestBuilder {
            this.permissions.addAll(permissions)
            return this
        }

        fun setPermissions(permission: String): PermissionRequestBuilder {
            permissions.add(permission)
            return this
        }

        fun setTipContent(tipContent: String): PermissionRequestBuilder {
            this.tipContent = tipContent
            return this
        }

        fun setPermissionListener(permissionListener: PermissionListener): PermissionRequestBuilder {
            this.permissionListener = permissionListener
            return this
        }

        /**
         * 生成请求
         *
         * @return 权限请求
         */
        fun createRequest(): PermissionRequest {
            return PermissionRequest().apply {
                // toTypedArray makes a new array, so permissions added to the builder afterwards
                // do not reach a request already created.
                mPermissions = this@PermissionRequestBuilder.permissions.toTypedArray()
                mTipContent = this@PermissionRequestBuilder.tipContent
                mPermissionListener = this@PermissionRequestBuilder.permissionListener
            }
        }
    }
}
