// Stand-in for org.jetbrains.annotations (excluded from the Kotlin standard library): marker annotations only.
package org.jetbrains.annotations

@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.LOCAL_VARIABLE,
        AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.FUNCTION,
        AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.TYPE)
annotation class Nls
annotation class TestOnly

class ApiStatus {
  annotation class Experimental
  annotation class Internal
}
