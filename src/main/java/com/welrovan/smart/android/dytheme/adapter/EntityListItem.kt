/*
 * Models the row kinds of an entity list. The three placeholder kinds can be made only through
 * create(), which returns a new instance on every call. Header and content rows wrap an entity and
 * compare by it, since they are data classes.
 */
package com.welrovan.smart.android.dytheme.adapter

sealed class EntityListItem<Entity> {

    class LoadingItem<Entity> private constructor() : EntityListItem<Entity>() {
        companion object {
            fun <Entity> create(): LoadingItem<Entity> = LoadingItem()
        }
    }

    class CenterLoadingItem<Entity> private constructor() : EntityListItem<Entity>() {
        companion object {
            fun <Entity> create(): CenterLoadingItem<Entity> = CenterLoadingItem()
        }
    }

    class EmptyItem<Entity> private constructor() : EntityListItem<Entity>() {
        companion object {
            fun <Entity> create(): EmptyItem<Entity> = EmptyItem()
        }
    }

    data class HeaderItem<Entity>(val header: Entity) : EntityListItem<Entity>()

    data class ContentItem<Entity>(val item: Entity) : EntityListItem<Entity>()
}
