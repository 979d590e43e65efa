/*
 * Declares an empty class with no state or behavior.
 */
package com.wb.college.kitimpl.kit.views

class PermissionDenyView{

}
