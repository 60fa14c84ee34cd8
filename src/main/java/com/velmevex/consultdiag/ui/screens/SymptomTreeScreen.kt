package com.velmevex.consultdiag.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velmevex.consultdiag.analysis.SymptomTree
import com.velmevex.consultdiag.analysis.SymptomTrees
import com.velmevex.consultdiag.model.ConnectionStatus
import com.velmevex.consultdiag.theme.BgDark
import com.velmevex.consultdiag.theme.DangerRed
import com.velmevex.consultdiag.theme.StatusGreen
import com.velmevex.consultdiag.theme.WarningAmber
import com.velmevex.consultdiag.ui.components.CyanTopBar
import com.velmevex.consultdiag.ui.tr

@Composable
fun SymptomTreeScreen(
    onBack: () -> Unit,
    onOpenRoute: (String) -> Unit,
    connectionStatus: ConnectionStatus,
    isDemoMode: Boolean
) {
    var selectedTree by remember { mutableStateOf<SymptomTree?>(null) }
    val path = remember { mutableStateListOf<String>() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BgDark)
    ) {
        CyanTopBar(
            title = selectedTree?.let { tr(it.titleRu, it.titleEn) } ?: tr("Что проверить", "Symptom Check"),
            // Back steps up the path first, then leaves the tree, then the screen.
            onBack = {
                when {
                    // More than one entry means there is an earlier step to return to. A single
                    // entry is the start node, so the next back leaves the tree.
                    path.size > 1 -> path.removeAt(path.lastIndex)
                    selectedTree != null -> {
                        selectedTree = null
                        // Clearing here keeps an old path out of the next tree, and onPick clears
                        // again before seeding.
                        path.clear()
                    }
                    else -> onBack()
                }
            },
            connectionStatus = connectionStatus,
            isDemoMode = isDemoMode
        )
        // Copied into a local val so the compiler can smart-cast it; the delegated state property
        // can't be narrowed.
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
            // The last path entry is the node on screen, and an empty path falls back to the
            // tree's start. An id missing from the tree gives null, which shows the error text.
            val current = tree.node(path.lastOrNull() ?: tree.startNodeId)
            if (current == null) {
                Text(tr("Шаг не найден", "Step not found"), modifier = Modifier.padding(16.dp), color = DangerRed)
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item { PathBreadcrumb(path) }
                    item { NodeQuestion(current) }
                    items(current.options) { option ->
                        OptionRow(option, path)
                    }
                    // A node with no options is a leaf, so it shows its verdict, optional route
                    // action and footer.
                    if (current.options.isEmpty()) {
                        item {
                            // Severity 1 maps to amber and 2 to red. Zero and any other value fall
                            // to green.
                            val severityColor = when (current.severity) {
                                1 -> WarningAmber
                                2 -> DangerRed
                                else -> StatusGreen
                            }
                            SeverityBanner(severityColor, current)
                        }
                        current.actionRoute?.let { route ->
                            item { ActionButton(onOpenRoute, route) }
                        }
                        item { TreeFooter(tree, path) }
                    }
                    // Shown under every node, leaf or not, whenever the status is anything but
                    // CONNECTED.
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
        items(SymptomTrees.all) { tree ->
            TreeRow(tree, onPick)
        }
    }
}
