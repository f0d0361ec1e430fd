/*
 * Default method copying same-named, same-typed field values from a model into the implementing
 * object via reflection.
 */
package com.ft.login.bean

/**
 * 让其他类具有该类型属性对象的值的更新能力
 */
interface Updatable<T : Any> {
    @Throws(IllegalAccessException::class)
    fun updateFrom(model: T) {
        val sourceFields = model.javaClass.declaredFields
        for (sourceField in sourceFields) {
            // declaredFields excludes inherited fields on both sides.
            val targetFields =
                this.javaClass.declaredFields.filter { it.name == sourceField.name && it.type == sourceField.type }
            for (targetField in targetFields) {
                targetField.isAccessible = true
                sourceField.isAccessible = true
                val sourceValue = sourceField.get(model)
                // Null source values are skipped, keeping the target's existing value.
                if (sourceValue != null) {
                    targetField.set(this, sourceValue)
                }
            }
        }
    }
}
