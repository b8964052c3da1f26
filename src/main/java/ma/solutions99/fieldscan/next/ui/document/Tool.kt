/*
 * Two-valued enum choosing between no tool and the enhance tool.
 */
package ma.solutions99.fieldscan.next.ui.document

enum class Tool { NONE, ENHANCE }
