// Stand-in for the checker framework's @Nullable of annotation-file-utilities (not served here): marks a value that may be null.
package afu.org.checkerframework.checker.nullness.qual;

public @interface Nullable {
}
