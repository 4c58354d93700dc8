// Stand-in for Cobblemon's abilities: a template, an ability made from it, and a form's potential abilities,
// common or hidden.
package com.cobblemon.mod.common.api.abilities

class AbilityTemplate(val name: String) {
    fun create(forced: Boolean) = Ability(this, forced)
}

class Ability(val template: AbilityTemplate, val forced: Boolean) {
    val name get() = template.name
}

interface PotentialAbility {
    val template: AbilityTemplate
}

class CommonAbility(override val template: AbilityTemplate) : PotentialAbility

class HiddenAbility(override val template: AbilityTemplate) : PotentialAbility
