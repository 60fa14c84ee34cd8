/*
 * Guides the user through a chosen symptom decision tree, one question at a time, until a leaf
 * node gives a recommendation. SymptomTreeScreen keeps the selected tree and the path of visited
 * node ids. Picking a tree seeds the path with its start node, option buttons append the next id,
 * and the top bar's back action removes ids again. The last id on the path decides which node is
 * shown. A leaf (a node with no options) adds a colored severity banner, an optional route button
 * and a restart button, while a hint about unread fault codes appears on every node whenever the
 * adapter is not connected.
 */
package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velmevex.consultdiag.analysis.SymptomNode
import com.velmevex.consultdiag.analysis.SymptomOption
import com.velmevex.consultdiag.analysis.SymptomTree
import com.velmevex.consultdiag.analysis.SymptomTrees
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.theme.CyanHeader
import com.velmevex.consultdiag.theme.bgDark
import com.velmevex.consultdiag.theme.dangerRed
import com.velmevex.consultdiag.theme.dividerColor
import com.velmevex.consultdiag.theme.iconCyan
import com.velmevex.consultdiag.theme.statusGreen
import com.velmevex.consultdiag.theme.surfaceDark
import com.velmevex.consultdiag.theme.textPrimary
import com.velmevex.consultdiag.theme.textSecondary
import com.velmevex.consultdiag.theme.warningAmber
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.tr

@Composable
fun SymptomTreeScreen(
    onBack: () -> Unit,
    onOpenRoute: (String) -> Unit,
    connectionStatus: ConnectionStatus,
    isDemoMode: Boolean
) {
    // A null value means no tree is chosen, so the tree list is shown instead of a question.
    var selectedTree by remember { mutableStateOf<SymptomTree?>(null) }
    // Ordered node ids from the start node to the current one. Because it is a snapshot list,
    // OptionRow and TreeFooter can mutate it directly and each change recomposes the screen.
    val path = remember { mutableStateListOf<String>() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDark)
    ) {
        CyanTopBar(
            title = selectedTree?.let { tr(it.titleRu, it.titleEn) } ?: tr("Что проверить", "Symptom Check"),
            // Back steps up the path first, then leaves the tree, then the screen.
            onBack = {
                when {
                    // Pops only the last step, e.g. [start, a, b] becomes [start, a]. A path of
                    // one entry falls through to the next branch, so the start node is never
                    // removed here.
                    path.size > 1 -> path.removeAt(path.lastIndex)
                    // Leaving the tree also clears the path, so picking any tree later starts from
                    // that tree's own start node.
                    selectedTree != null -> {
                        selectedTree = null
                        path.clear()
                    }
                    else -> onBack()
                }
            },
            connectionStatus = connectionStatus,
            isDemoMode = isDemoMode
        )
        // Copied into a local val so the null check below can smart-cast; the delegated var cannot
        // be smart-cast.
        val tree = selectedTree
        if (tree == null) {
            TreeList(
                onPick = {
                    selectedTree = it
                    path.clear()
                    path.add(it.startNodeId)
                }
            )
        } else {
            // An empty path falls back to the start node. An id that the tree cannot resolve
            // yields null and shows the error text instead of a question.
            val current = tree.node(path.lastOrNull() ?: tree.startNodeId)
            if (current == null) {
                Text(tr("Шаг не найден", "Step not found"), modifier = Modifier.padding(16.dp), color = dangerRed)
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item { PathBreadcrumb(path) }
                    item { NodeQuestion(current) }
                    // Each option becomes a button that pushes its next node id onto the shared
                    // path.
                    items(current.options) { option ->
                        OptionRow(option, path)
                    }
                    // The banner, route button and restart button appear only on leaves.
                    if (current.options.isEmpty()) {
                        item {
                            // Severity 1 maps to amber and 2 to red; any other value, including 0
                            // or an unexpected number, maps to green.
                            val severityColor = when (current.severity) {
                                1 -> warningAmber
                                2 -> dangerRed
                                else -> statusGreen
                            }
                            SeverityBanner(severityColor, current)
                        }
                        // The route button is added only when the leaf defines an actionRoute.
                        current.actionRoute?.let { route ->
                            item { ActionButton(onOpenRoute, route) }
                        }
                        item { TreeFooter(tree, path) }
                    }
                    // Shown for every status other than CONNECTED, on question nodes as well as on
                    // leaves.
                    if (connectionStatus != ConnectionStatus.CONNECTED) {
                        item { MissingService03Hint() }
                    }
                }
            }
        }
    }
}

@Composable
private fun TreeList(onPick: (SymptomTree) -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Trees are listed in the order SymptomTrees.all provides them.
        items(SymptomTrees.all) { tree ->
            TreeRow(tree, onPick)
        }
    }
}

@Composable
private fun TreeRow(tree: SymptomTree, onPick: (SymptomTree) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceDark, RoundedCornerShape(8.dp))
            .border(1.dp, dividerColor, RoundedCornerShape(8.dp))
            .clickable { onPick(tree) }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(tr(tree.titleRu, tree.titleEn), modifier = Modifier.weight(1f), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("›", color = iconCyan, fontSize = 20.sp)
    }
}

@Composable
private fun PathBreadcrumb(path: List<String>) {
    // Shows only the path length, e.g. the path [start, a] reads "Step 2"; the names of earlier
    // nodes are not displayed.
    Text(tr("Шаг ${path.size}", "Step ${path.size}"), color = textSecondary, fontSize = 12.sp)
}

@Composable
private fun NodeQuestion(node: SymptomNode) {
    // Outcome nodes carry placeholder question text, so a leaf shows a result heading instead.
    Text(
        if (node.options.isEmpty()) tr("Результат", "Result") else tr(node.questionRu, node.questionEn),
        color = textPrimary,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun OptionRow(option: SymptomOption, path: SnapshotStateList<String>) {
    // An option whose nextNodeId is null leaves the path unchanged, so clicking it has no visible
    // effect.
    OutlinedButton(
        onClick = { option.nextNodeId?.let { path.add(it) } },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(tr(option.labelRu, option.labelEn), color = textPrimary, fontSize = 14.sp)
    }
}

@Composable
private fun SeverityBanner(color: Color, node: SymptomNode) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(8.dp))
            .border(1.dp, color, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(tr("Рекомендация", "Recommendation"), color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The English text falls back to the Russian recommendation, and then to an empty string
        // if both are null.
        Text(
            tr(node.recommendationRu.orEmpty(), node.recommendationEn ?: node.recommendationRu.orEmpty()),
            color = textPrimary,
            fontSize = 13.sp
        )
    }
}

@Composable
private fun ActionButton(onOpenRoute: (String) -> Unit, route: String) {
    Button(
        onClick = { onOpenRoute(route) },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = CyanHeader)
    ) {
        Text(tr("Открыть раздел проверки", "Open the check screen"))
    }
}

@Composable
private fun TreeFooter(tree: SymptomTree, path: SnapshotStateList<String>) {
    TextButton(
        onClick = {
            path.clear()
            path.add(tree.startNodeId)
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(tr("Начать заново", "Start over"), color = iconCyan)
    }
}

@Composable
private fun MissingService03Hint() {
    Text(
        tr(
            "Адаптер не подключён: коды неисправностей (Mode 03) не прочитаны, вывод основан только на ваших ответах.",
            "Adapter not connected: fault codes (Mode 03) were not read, the result rests on your answers only."
        ),
        color = textSecondary,
        fontSize = 12.sp
    )
}

