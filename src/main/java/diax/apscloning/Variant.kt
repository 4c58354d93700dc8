/*
 * Pairs a required permanent string with an optional, nullable single one.
 */
package diax.apscloning

class Variant(val permanent: String, val single: String?)
