/*
 * Groups expressions under an id and title; sticker marks the pack's kind.
 */
package com.welrilio.messenger.ui

data class ExpressionPack(
    val id: String,
    val title: String,
    val sticker: Boolean,
    val items: List<Expression>,
)
