/*
 * Holds a fixed catalogue of four bilingual diagnostic question trees and a structural checker for
 * them. Each tree is a flat list of nodes joined by string ids: a node with options asks a
 * question, and each option names the next node by id. A node with no options is an outcome that
 * carries a recommendation, a severity and, optionally, an app route. The catalogue is built once
 * in `all`, looked up by tree id through `byId`, and checked by `validate`, which walks each tree
 * from its start node and collects readable error strings instead of throwing.
 */
package com.velmevex.consultdiag.analysis

/**
 * Диагностические деревья симптомов. Встроенная проверка ([validate]) ловит висячие ссылки,
 * дубликаты id, недостижимые узлы и исходы без рекомендации.
 *
 * Терминальные узлы ссылаются на разделы приложения через [SymptomNode.actionRoute]:
 * "cvt", "dtc", "petrol", "lpg", "misfires", "srs", "standards".
 */
object SymptomTrees {

    /**
     * Built eagerly when the object is first accessed, by calling each private builder once; list
     * order is the order trees are checked in `validate` and the order `byId` searches. A new tree
     * is only visible to lookup and validation once its builder is added here.
     */
    val all: List<SymptomTree> = listOf(cvtWhistle(), jerkAcceleration(), idleRough(), catalystP0420())

    /**
     * Linear search that returns the first tree whose id matches exactly, or null for an unknown
     * id. If two trees shared an id, the later one could never be returned.
     */
    fun byId(id: String): SymptomTree? = all.find { it.id == id }

    /** Пустой список — все деревья корректны. */
    fun validate(): List<String> {
        // Messages from every check and every tree go into one list, so a failing check never
        // stops the remaining ones. Each message starts with the tree id, and with "/nodeId" when
        // it concerns a single node.
        val errors = mutableListOf<String>()
        // Allowed values for a leaf's `actionRoute`; a route used by a leaf but missing from this
        // set is reported as unknown, so new screens need an entry here.
        val routes = setOf("cvt", "dtc", "petrol", "lpg", "misfires", "srs", "standards")
        // Each tree is checked on its own; ids only have to be unique within one tree, so every
        // tree here reuses "start" without conflict.
        for (tree in all) {
            // Ids are taken in declaration order so the list can be compared against its
            // deduplicated form.
            val ids = tree.nodes.map { it.id }
            // Only the count matters: for ids [start, a, a] the list has 3 entries and the set 2,
            // so one message is added no matter how many ids repeat or which ones.
            if (ids.size != ids.toSet().size) errors += "${tree.id}: дубликаты id узлов"
            // Checked separately from the walk below, since a missing start node would otherwise
            // only show up as every non-leaf node being unreachable.
            if (tree.node(tree.startNodeId) == null) errors += "${tree.id}: стартовый узел не найден"
            // Records each visited id; a linked set keeps the order of first visit, while the
            // checks below only use it for membership.
            val reachable = linkedSetOf<String>()
            // Breadth-first walk seeded with the start id alone; every other id enters the queue
            // only through an option link.
            val queue = ArrayDeque(listOf(tree.startNodeId))
            // Ends once no unvisited ids remain; termination relies on the duplicate check on the
            // next lines, since trees may converge or loop.
            while (queue.isNotEmpty()) {
                // Taking from the front gives breadth-first order, so dangling-link messages
                // appear level by level from the start node.
                val nodeId = queue.removeFirst()
                // `add` returns false for an id already seen, so a node is expanded at most once.
                // In cvt_whistle both "load" and "speed" lead to "bad" and "check_fluid"; the
                // second arrival at each is skipped here.
                if (!reachable.add(nodeId)) continue
                // Only the start id can fail this lookup, because other ids are enqueued only
                // after being found; that id still stays in `reachable`.
                val node = tree.node(nodeId) ?: continue
                // Every option of a visited node is examined, so one node can produce several
                // dangling-link messages.
                for (option in node.options) {
                    // A null target neither enqueues anything nor produces an error.
                    val next = option.nextNodeId
                    // A target that names no node is reported with both the tree id and the id of
                    // the node holding the link, and is not enqueued.
                    if (next != null && tree.node(next) == null) {
                        // Reported once per option on a reached node; links on nodes the walk
                        // never visits are not checked here.
                        errors += "${tree.id}/${node.id}: ссылка на несуществующий узел $next"
                    } else if (next != null) queue += next
                }
            }
            // Outcomes are defined purely by having no options, independent of whether
            // recommendation fields are filled in.
            val leaves = tree.nodes.filter { it.options.isEmpty() }
            // A tree needs at least two outcomes. In cvt_whistle the leaves are "bad",
            // "check_fluid" and "steering", so 3 passes; a tree whose every path ends in one node
            // would be flagged.
            if (leaves.size < 2) errors += "${tree.id}: меньше двух исходов"
            // Leaf checks cover every leaf in the node list, whether or not the walk reached it.
            for (leaf in leaves) {
                // Only the Russian recommendation is required here; a null, empty or
                // whitespace-only value counts as missing, and the English text is not checked.
                if (leaf.recommendationRu.isNullOrBlank()) {
                    // One message per leaf lacking it, so several bad leaves in one tree each get
                    // their own line.
                    errors += "${tree.id}/${leaf.id}: нет рекомендации"
                }
                // A null route is accepted, as on the "steering" and "mounts" leaves, which point
                // nowhere in the app; only a non-null value must be in `routes`.
                if (leaf.actionRoute != null && leaf.actionRoute !in routes) {
                    // The offending route string is included in the message so the typo or missing
                    // set entry can be found directly.
                    errors += "${tree.id}/${leaf.id}: неизвестный маршрут ${leaf.actionRoute}"
                }
            }
            // Only question nodes are tested for reachability; a leaf that no option points to is
            // not reported by this loop.
            for (node in tree.nodes.filter { it !in leaves }) {
                // Membership in `reachable` decides it. In idle_rough the walk from "start" visits
                // "hunting" and "vibration", so both question nodes pass; a question node that no
                // reached option targets would be listed here.
                if (node.id !in reachable) errors += "${tree.id}/${node.id}: узел недостижим"
            }
        }
        // The combined list, ordered by tree as in `all` and, within a tree, by check: duplicates,
        // start node, links, leaves, then reachability.
        return errors
    }

    // ──────────────────────────────────────────────────────── свист / вой вариатора

    private fun cvtWhistle(): SymptomTree = SymptomTree(
        id = "cvt_whistle",
        titleRu = "Свист или вой вариатора",
        titleEn = "CVT whistle or whine",
        startNodeId = "start",
        nodes = listOf(
            SymptomNode(
                id = "start",
                questionRu = "Когда появляется звук?",
                questionEn = "When does the sound appear?",
                options = listOf(
                    SymptomOption("На разгоне / под нагрузкой", "Under acceleration", nextNodeId = "load"),
                    SymptomOption("Постоянно, зависит от скорости", "Constant, speed dependent", nextNodeId = "speed"),
                    SymptomOption("Только на холостом ходу", "Only at idle", nextNodeId = "idle"),
                ),
            ),
            SymptomNode(
                id = "load",
                questionRu = "Появляются ли ошибки TCM (P17xx) вместе со свистом?",
                questionEn = "Are there TCM codes (P17xx) with the noise?",
                options = listOf(
                    SymptomOption("Да, есть ошибки", "Yes, codes present", nextNodeId = "bad"),
                    SymptomOption("Нет, ошибок нет", "No codes", nextNodeId = "check_fluid"),
                ),
            ),
            SymptomNode(
                id = "speed",
                questionRu = "Температура масла CVTF бывает выше 100 °C?",
                questionEn = "Does CVTF temperature exceed 100 °C?",
                options = listOf(
                    SymptomOption("Да, греется", "Yes, it runs hot", nextNodeId = "bad"),
                    SymptomOption("Нет, в норме", "No, normal", nextNodeId = "check_fluid"),
                ),
            ),
            SymptomNode(
                id = "idle",
                questionRu = "Звук меняется при повороте руля?",
                questionEn = "Does the sound change when steering?",
                options = listOf(
                    SymptomOption("Да, меняется", "Yes", nextNodeId = "steering"),
                    SymptomOption("Нет, не меняется", "No", nextNodeId = "check_fluid"),
                ),
            ),
            SymptomNode(
                id = "bad",
                questionRu = "Вопрос",
                questionEn = "Question",
                recommendationRu = "Свист под нагрузкой вместе с ошибками TCM или перегревом — типовой признак износа " +
                    "ремня/подшипников или падения давления. Не откладывайте: посмотрите давления PRI/SEC и " +
                    "температуру на экране «Вариатор», при подтверждении — на сервис.",
                recommendationEn = "Whining under load together with TCM codes or overheating points to belt/bearing " +
                    "wear or low pressure. Check PRI/SEC pressures and CVTF temperature on the CVT screen; if " +
                    "confirmed, see a specialist.",
                actionRoute = "cvt",
                severity = 2,
            ),
            SymptomNode(
                id = "check_fluid",
                questionRu = "Вопрос",
                questionEn = "Question",
                recommendationRu = "Проверьте уровень и состояние масла CVTF (цвет, запах, стружка), чистоту " +
                    "радиатора CVT и отсутствие перегрева в пробке. Начните с экрана «Вариатор»: температура, " +
                    "давления, счётчик старения.",
                recommendationEn = "Check CVTF level and condition (colour, smell, debris), radiator cleanliness and " +
                    "overheating in traffic. Start with the CVT screen: temperature, pressures, deterioration counter.",
                actionRoute = "cvt",
                severity = 1,
            ),
            SymptomNode(
                id = "steering",
                questionRu = "Вопрос",
                questionEn = "Question",
                recommendationRu = "Если звук меняется при повороте руля — это скорее насос ГУР или натяжитель, " +
                    "а не вариатор. Проверьте уровень жидкости ГУР и натяжение ремня.",
                recommendationEn = "If the sound changes while steering, it is more likely the power steering pump or " +
                    "tensioner, not the CVT. Check power steering fluid and belt tension.",
                severity = 0,
            ),
        ),
    )

    // ──────────────────────────────────────────────────────── рывки при разгоне

    private fun jerkAcceleration(): SymptomTree = SymptomTree(
        id = "jerk_accel",
        titleRu = "Рывки при разгоне",
        titleEn = "Jerks under acceleration",
        startNodeId = "start",
        nodes = listOf(
            SymptomNode(
                id = "start",
                questionRu = "На каком топливе проявляются рывки?",
                questionEn = "On which fuel do the jerks appear?",
                options = listOf(
                    SymptomOption("На бензине", "On petrol", nextNodeId = "petrol"),
                    SymptomOption("На газу", "On LPG", nextNodeId = "gas"),
                    SymptomOption("На обоих", "On both", nextNodeId = "both"),
                ),
            ),
            SymptomNode(
                id = "petrol",
                questionRu = "Есть пропуски зажигания в счётчиках Mode 06?",
                questionEn = "Are there misfire counters in Mode 06?",
                options = listOf(
                    SymptomOption("Да, пропуски есть", "Yes, misfires", nextNodeId = "misfire"),
                    SymptomOption("Нет, чисто", "No misfires", nextNodeId = "trims"),
                ),
            ),
            SymptomNode(
                id = "gas",
                questionRu = "LTFT на газу выше 15 %?",
                questionEn = "Is LPG LTFT above 15%?",
                options = listOf(
                    SymptomOption("Да, обеднение", "Yes, lean", nextNodeId = "lean_gas"),
                    SymptomOption("Нет, в норме", "No, normal", nextNodeId = "trims"),
                ),
            ),
            SymptomNode(
                id = "both",
                questionRu = "Ошибки в ECM есть?",
                questionEn = "Any ECM codes?",
                options = listOf(
                    SymptomOption("Да, есть", "Yes", nextNodeId = "misfire"),
                    SymptomOption("Нет", "No", nextNodeId = "trims"),
                ),
            ),
            SymptomNode(
                id = "misfire",
                questionRu = "Вопрос",
                questionEn = "Question",
                recommendationRu = "Пропуски при разгоне: свечи, катушки, форсунки или подсос. На газу в первую " +
                    "очередь проверьте газовые форсунки и зазоры. Откройте «Пропуски зажигания» и «Ошибки».",
                recommendationEn = "Misfires under load: plugs, coils, injectors or unmetered air. On LPG check gas " +
                    "injectors and gaps first. Open Misfires and DTC.",
                actionRoute = "misfires",
                severity = 2,
            ),
            SymptomNode(
                id = "lean_gas",
                questionRu = "Вопрос",
                questionEn = "Question",
                recommendationRu = "Обеднение на газу под нагрузкой ведёт к подгоранию клапанов. Проверьте " +
                    "давление редуктора, газовый фильтр и настройку карты — экран «ГБО».",
                recommendationEn = "Lean LPG under load can burn valves. Check reducer pressure, gas filter and map " +
                    "settings on the LPG screen.",
                actionRoute = "lpg",
                severity = 2,
            ),
            SymptomNode(
                id = "trims",
                questionRu = "Вопрос",
                questionEn = "Question",
                recommendationRu = "Пропусков нет, но рывки есть: смотрите коррекции и ДМРВ на экране «ДВС / ХХ / УОЗ», " +
                    "а также давление CVT — рывок может быть от вариатора, а не от двигателя.",
                recommendationEn = "No misfires but jerks persist: check trims and MAF on the Engine screen, and CVT " +
                    "pressure — the jerk may come from the transmission.",
                actionRoute = "petrol",
                severity = 1,
            ),
        ),
    )

    // ──────────────────────────────────────────────────────── плавающие обороты ХХ

    private fun idleRough(): SymptomTree = SymptomTree(
        id = "idle_rough",
        titleRu = "Плавают обороты на ХХ",
        titleEn = "Rough or hunting idle",
        startNodeId = "start",
        nodes = listOf(
            SymptomNode(
                id = "start",
                questionRu = "Обороты плавают или просто вибрация?",
                questionEn = "Is the idle hunting or just vibrating?",
                options = listOf(
                    SymptomOption("Плавают", "Hunting", nextNodeId = "hunting"),
                    SymptomOption("Вибрация, обороты ровные", "Steady but vibrating", nextNodeId = "vibration"),
                ),
            ),
            SymptomNode(
                id = "hunting",
                questionRu = "LTFT на ХХ выше 12 %?",
                questionEn = "Is idle LTFT above 12%?",
                options = listOf(
                    SymptomOption("Да", "Yes", nextNodeId = "leak"),
                    SymptomOption("Нет", "No", nextNodeId = "maf"),
                ),
            ),
            SymptomNode(
                id = "vibration",
                questionRu = "Вибрация усиливается на D/R?",
                questionEn = "Does vibration increase in D/R?",
                options = listOf(
                    SymptomOption("Да", "Yes", nextNodeId = "mounts"),
                    SymptomOption("Нет", "No", nextNodeId = "maf"),
                ),
            ),
            SymptomNode(
                id = "leak",
                questionRu = "Вопрос",
                questionEn = "Question",
                recommendationRu = "Положительная коррекция на ХХ — подсос воздуха: шланги, прокладка впуска, " +
                    "клапан адсорбера, вакуумные линии. Откройте «ДВС / ХХ / УОЗ» → проверка подсоса.",
                recommendationEn = "Positive idle trim means unmetered air: hoses, intake gasket, EVAP valve, vacuum " +
                    "lines. Open Engine → vacuum leak check.",
                actionRoute = "petrol",
                severity = 1,
            ),
            SymptomNode(
                id = "maf",
                questionRu = "Вопрос",
                questionEn = "Question",
                recommendationRu = "Проверьте ДМРВ (норма на ХХ указана на экране эталонов), состояние свечей и " +
                    "чистоту дросселя. Если вибрация на D/R — проверьте подушки двигателя.",
                recommendationEn = "Check MAF (idle range on the Norms screen), plugs and throttle body. Vibration in " +
                    "D/R often means engine mounts.",
                actionRoute = "standards",
                severity = 1,
            ),
            SymptomNode(
                id = "mounts",
                questionRu = "Вопрос",
                questionEn = "Question",
                recommendationRu = "Вибрация под нагрузкой на D/R чаще всего от подушек двигателя/вариатора, а не " +
                    "от смеси. Проверьте опоры и отсутствие касания двигателя о кузов.",
                recommendationEn = "Vibration in D/R usually comes from engine/transmission mounts rather than mixture. " +
                    "Inspect the mounts.",
                severity = 0,
            ),
        ),
    )

    // ──────────────────────────────────────────────────────── катализатор P0420

    private fun catalystP0420(): SymptomTree = SymptomTree(
        id = "p0420_catalyst",
        titleRu = "Ошибка катализатора P0420",
        titleEn = "Catalyst code P0420",
        startNodeId = "start",
        nodes = listOf(
            SymptomNode(
                id = "start",
                questionRu = "Код P0420 подтверждён сканированием?",
                questionEn = "Is P0420 confirmed by a scan?",
                options = listOf(
                    SymptomOption("Да, читал ошибки", "Yes, scanned", nextNodeId = "consumption"),
                    SymptomOption("Нет, только предположение", "Not yet", nextNodeId = "scan"),
                ),
            ),
            SymptomNode(
                id = "consumption",
                questionRu = "Расход топлива заметно вырос?",
                questionEn = "Has fuel consumption increased noticeably?",
                options = listOf(
                    SymptomOption("Да, вырос", "Yes", nextNodeId = "rich"),
                    SymptomOption("Нет, в норме", "No", nextNodeId = "lambda"),
                ),
            ),
            SymptomNode(
                id = "rich",
                questionRu = "Вопрос",
                questionEn = "Question",
                recommendationRu = "P0420 с ростом расхода: сначала устраните причину (подсос, лямбда, форсунки, " +
                    "пропуски), иначе новый катализатор выйдет из строя так же. Проверьте коррекции и ДК1.",
                recommendationEn = "P0420 with higher consumption: fix the root cause first (air leak, O2 sensor, " +
                    "injectors, misfires), otherwise a new catalyst will fail too. Check trims and the upstream sensor.",
                actionRoute = "petrol",
                severity = 2,
            ),
            SymptomNode(
                id = "lambda",
                questionRu = "Вопрос",
                questionEn = "Question",
                recommendationRu = "P0420 без роста расхода: проверьте показания второго ДК (должны быть медленнее " +
                    "первого) и герметичность выпуска перед катализатором. Окончательный вывод — по осциллограмме ДК.",
                recommendationEn = "P0420 without higher consumption: check the downstream O2 sensor (should switch " +
                    "slower than upstream) and exhaust leaks before the catalyst.",
                actionRoute = "dtc",
                severity = 1,
            ),
            SymptomNode(
                id = "scan",
                questionRu = "Вопрос",
                questionEn = "Question",
                recommendationRu = "Сначала прочитайте ошибки: P0420 ставится только по эффективности катализатора " +
                    "и не должна диагностироваться «на слух». Откройте «Ошибки (DTC)» и сохраните отчёт.",
                recommendationEn = "Scan the codes first: P0420 is set by catalyst efficiency only. Open DTC and " +
                    "save a report.",
                actionRoute = "dtc",
                severity = 0,
            ),
        ),
    )
}
