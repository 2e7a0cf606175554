/*
 * Lets a MainActivity hand itself to ManagedImport.scan.
 */
package fr.selnora.atelier

internal fun MainActivity.scanManagedImports() {
    ManagedImport.scan(this)
}
