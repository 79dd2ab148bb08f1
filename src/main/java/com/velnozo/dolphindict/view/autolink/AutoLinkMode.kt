/*
 * Lists the link kinds; only the custom-regex mode exists here.
 */
package com.velnozo.dolphindict.view.autolink

enum class AutoLinkMode {
    MODE_CUSTOM
}
