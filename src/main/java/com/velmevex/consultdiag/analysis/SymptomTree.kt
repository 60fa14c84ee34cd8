/*
 * Describes a symptom tree with Russian and English titles, a start node id and its nodes.
 */
package com.velmevex.consultdiag.analysis

data class SymptomTree(
    val id: String,
    val titleRu: String,
    val titleEn: String,
    val startNodeId: String,
    val nodes: List<SymptomNode>,
) {
    fun node(id: String): SymptomNode? = nodes.firstOrNull { it.id == id }
}
