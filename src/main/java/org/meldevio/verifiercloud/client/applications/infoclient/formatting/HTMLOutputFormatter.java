/*
 * Renders a MasterSummary snapshot as a complete HTML status page by filling placeholders in a
 * template that is loaded once from the classpath. generateOutput sorts the run collections and
 * the workers. It then builds one table row per run collection, and for each worker a summary row
 * plus a details row, before putting those rows and the cluster-wide counters into the template.
 * Run rows must be built before worker rows: building a run row stores that collection's text
 * color in runCollectionColors, and the worker partition cells read it back. The date formatters
 * and the color map are instance state shared across calls.
 */
package org.meldevio.verifiercloud.client.applications.infoclient.formatting;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.FluentIterable.from;
import static com.google.common.collect.Maps.newHashMap;
import static java.lang.String.format;
import static java.util.logging.Level.FINER;
import static java.util.logging.Level.SEVERE;
import static org.meldevio.verifiercloud.global.Constants.SYSTEM_MEMORY;
import static org.meldevio.verifiercloud.transportable.info.master.ExternalWorkerState.USER_OCCUPIED;
import static org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit.bytes;
import static org.meldevio.verifiercloud.transportable.units.time.TimeInterval.minutes;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.io.CharStreams;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.worker_health.WorkerHealth;
import org.meldevio.verifiercloud.global.worker_health.WorkerHealthAnalysis;
import org.meldevio.verifiercloud.transportable.info.master.MasterSummary;
import org.meldevio.verifiercloud.transportable.info.master.RunCollectionSummary;
import org.meldevio.verifiercloud.transportable.info.master.SchedulerSummary;
import org.meldevio.verifiercloud.transportable.info.master.WorkerSummary;
import org.meldevio.verifiercloud.transportable.info.worker.WorkerPartitionInformation;
import org.meldevio.verifiercloud.transportable.run.constraints.limitations.Limitations;
import org.meldevio.verifiercloud.transportable.run.constraints.requirements.ScheduledRequirements;
import org.meldevio.verifiercloud.transportable.units.memory.MemoryUnit;
import org.meldevio.verifiercloud.transportable.units.time.TimeInterval;

public class HTMLOutputFormatter implements OutputFormatter {

    /**
     * A space followed by the numeric character reference for a line feed; placed inside title
     * attribute values, it makes browsers show a multi-line tooltip while the attribute stays on
     * one source line.
     */
    private static final String TITLE_NEWLINE = " &#10;";

    /**
     * Reload period written into %interval_seconds%; when the constructor receives an empty
     * Optional it is one minute, which renders as 60.
     */
    private final TimeInterval repetitionInterval;

    private final String masterHostname;
    private final Logger logger;
    private final String htmlTemplate;

    /**
     * Full date and time for timestamps outside the current day, while timeFormat drops the date
     * for today's timestamps. Both are SimpleDateFormat instances owned by this formatter, so one
     * instance must not run generateOutput from several threads at once without outside
     * synchronization.
     */
    private final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ('GMT'Z)");
    private final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss ('GMT'Z)");

    /**
     * Maps a run collection id to the style attribute computed for it while building run rows, so
     * partition cells in worker rows show the same color. Entries are only added or overwritten,
     * never removed, so ids from earlier calls stay in the map.
     */
    private final Map<String, String> runCollectionColors;

    /**
     * Loads the template eagerly, so a template that cannot be read makes construction throw
     * instead of the first generateOutput call.
     */
    public HTMLOutputFormatter(String masterHostname, Optional<TimeInterval> repetitionInterval, Logger logger) {
        this.masterHostname = checkNotNull(masterHostname);
        this.logger = checkNotNull(logger);
        this.htmlTemplate = loadHTMLTemplate();

        if (repetitionInterval.isPresent()) {
            this.repetitionInterval = repetitionInterval.get();
        } else {
            this.repetitionInterval = minutes(1L);
        }

        this.runCollectionColors = newHashMap();
    }

    @Override
    public String generateOutput(MasterSummary masterSummary) {
        // The start time is read only when FINER logging is enabled, so the clock is not consulted
        // for the timing message otherwise.
        long timeBeforeMillis = 0L;
        if (logger.wouldLog(FINER)) {
            timeBeforeMillis = System.currentTimeMillis();
        }

        ImmutableList<WorkerSummary> workerSummaries = masterSummary.getWorkerSummaries();
        // Workers are ordered by CPU name and then hostname, so machines with the same CPU appear
        // next to each other in the table.
        ImmutableList<WorkerSummary> sortedWorkers = from(workerSummaries).toSortedList(new CPUHostnameWorkerComparator());

        // Create table rows for all runs and workers
        Map<String, Integer> activeRuns = getNumberOfActiveRuns(workerSummaries);
        // Run collections come from the scheduler summary, while the count of executing runs per
        // collection comes from the worker partitions counted just above.
        ImmutableCollection<RunCollectionSummary> runCollectionSummaries = masterSummary.getSchedulerSummary().getRunCollections();
        ImmutableList<RunCollectionSummary> sortedRuns = from(runCollectionSummaries).toSortedList(new RunCollectionComparator());

        StringBuilder runHTMLTableRows = new StringBuilder();
        // This loop has to finish before the worker loop, because each run row stores its color in
        // runCollectionColors and generateWorkerHTMLTableRow reads that color for the partition
        // cells.
        for (RunCollectionSummary runCollectionSummary : sortedRuns) {
            runHTMLTableRows.append(generateRunCollectionHTMLTableRow(runCollectionSummary, activeRuns));
        }

        StringBuilder workerHTMLTableRows = new StringBuilder();
        for (WorkerSummary workerSummary : sortedWorkers) {
            workerHTMLTableRows.append(generateWorkerHTMLTableRow(workerSummary));
        }

        String filledTemplate = fillHTMLTemplate(htmlTemplate, masterSummary, workerHTMLTableRows, runHTMLTableRows);

        if (logger.wouldLog(FINER)) {
            long timeAfterMillis = System.currentTimeMillis();
            long requiredTime = timeAfterMillis - timeBeforeMillis;
            logger.logf(FINER, "Time for HTML output generation: %d ms", requiredTime);
        }

        return filledTemplate;
    }

    /**
     * Counts executing runs per run collection by counting partitions across all workers. Example:
     * worker A has two partitions of collection x and worker B has one, so x maps to 3.
     * Collections without partitions are absent from the map, and callers treat a missing key as
     * 0.
     */
    private Map<String, Integer> getNumberOfActiveRuns(ImmutableList<WorkerSummary> workerSummaries) {
        Map<String, Integer> activeRuns = newHashMap();
        for (WorkerSummary workerSummary : workerSummaries) {
            for (WorkerPartitionInformation partition : workerSummary.getExecutorState().getPartitions()) {
                String runCollectionId = partition.getRunCollectionId();
                if (activeRuns.containsKey(runCollectionId)) {
                    Integer oldValue = activeRuns.get(runCollectionId);
                    activeRuns.put(runCollectionId, oldValue + 1);
                } else {
                    activeRuns.put(runCollectionId, 1);
                }
            }
        }
        return activeRuns;
    }

    private String escapeHostname(String hostname) {
        // Replaces every character other than an ASCII letter or digit with a hyphen, so a
        // hostname such as node-1.lab becomes node-1-lab and can be used inside element ids.
        return hostname.replaceAll("[^a-zA-Z0-9]", "-");

    }

    /**
     * Applied to text taken from summaries before it goes into element content or attribute
     * values. The ampersand is replaced first so the entities added by the later replacements are
     * not escaped a second time; a null value renders as the text null.
     */
    private static String escapeHtml(Object value) {
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Derives a fixed color from two strings: the hue comes from the hash of hueSource and the
     * brightness from the hash of id, so all ids with one hueSource share a hue and differ only in
     * shade. Masking with 0x7fffffff clears the sign bit, so both fractions lie between 0 and 1
     * and the brightness lies between 0.25 and 0.60.
     */
    private String convertStringAndIDToHTMLColor(String hueSource, String id) {
        int strHashCode = 0x7fffffff & hueSource.hashCode();
        int idHashCode = 0x7fffffff & id.hashCode();
        float hue = strHashCode / ((float) Integer.MAX_VALUE);
        float brightness = 0.25f + (0.35f * (idHashCode / ((float) Integer.MAX_VALUE)));

        Color color = Color.getHSBColor(hue, 1f, brightness);
        // getRGB packs the color as ARGB with an opaque alpha of 0xff, so the hex string always
        // has eight digits; dropping the first two leaves RRGGBB, e.g. 0xff3366cc becomes #3366cc.
        String rgb = Integer.toHexString(color.getRGB()).substring(2);
        return "#" + rgb;
    }

    /**
     * Besides returning the attribute, this stores it under the id, which is how worker rows later
     * color the same run collection.
     */
    private String convertStringAndIDToHTMLColorAttribute(String hueSource, String id) {
        String colorAttribute = "style=\"color: " + convertStringAndIDToHTMLColor(hueSource, id) + "\"";
        runCollectionColors.put(id, colorAttribute);
        return colorAttribute;
    }

    /**
     * Falls back to no attribute when no run row for this id has been built in this call or an
     * earlier one.
     */
    private String getColorAttributeForRunCollectionUUID(String uuid) {
        return runCollectionColors.containsKey(uuid) ? runCollectionColors.get(uuid) : "";
    }

    /**
     * Content is inserted as given, so callers must escape text themselves; an empty attribute
     * string produces a bare <td> with no trailing space.
     */
    private String htmlTableCell(Object cellContent, String attributes) {
        if (attributes.isEmpty()) {
            return "<td>" + cellContent + "</td>\n";
        }
        return "<td " + attributes + ">" + cellContent + "</td>\n";
    }

    private String htmlTableCell(Object cellContent) {
        return htmlTableCell(cellContent, "");
    }

    private String fillHTMLTemplate(String htmlTemplate, MasterSummary masterSummary, StringBuilder workerHTMLTableRows, StringBuilder runHTMLTableRows) {
        // The page time is read once, so the visible date text and the millisecond data-timestamp
        // value describe the same instant.
        Date today = Calendar.getInstance().getTime();
        String dateString = dateTimeFormat.format(today);
        SchedulerSummary schedulerSummary = masterSummary.getSchedulerSummary();

        // Fill template string
        float masterLoadAsFloat = masterSummary.getLoad().getLoad1Minute();
        String masterLoad = masterSummary.getLoad().getLoad1MinuteString();
        String masterLoadString;
        // Marks the master's one-minute load as excessive when it exceeds the processor count,
        // e.g. 9.5 on an 8-processor master. An empty load string or a processor count of zero
        // leaves the load unmarked.
        if (!masterLoad.isEmpty() && masterSummary.getMasterProcessorCount() > 0 && masterLoadAsFloat > masterSummary.getMasterProcessorCount()) {
            masterLoadString = "<span class=\"excessive-load\">" + masterLoad + "</span>";
        } else {
            masterLoadString = "<span>" + masterLoad + "</span>";
        }

        // The total counts both connected and unconnected workers, e.g. 12 connected plus 3
        // unconnected gives 15.
        int workerCountTotal = masterSummary.getWorkerSummaries().size() + masterSummary.getUnconnectedWorkers().size();
        int workerCountUnconnected = masterSummary.getUnconnectedWorkers().size();
        int workerCountConnected = masterSummary.getWorkerSummaries().size();

        int workerCountIdle = masterSummary.getNumberOfIdleWorkers();
        int workerCountWorking = masterSummary.getNumberOfWorkingWorkers();
        int workerCountUserOccupied = masterSummary.getNumberOfUserOccupiedWorkers();

        int runsActive = masterSummary.getSchedulerSummary().getNumberOfAssignedRuns();
        int runCollections = masterSummary.getSchedulerSummary().getRunCollections().size();

        int numberOfFinishedRuns = schedulerSummary.getNumberOfFinishedRuns();
        // The mean is the accumulated waiting time divided by the number of finished runs; when no
        // run has finished it shows a dash instead of dividing by zero.
        String meanTimeToRunFinish = (numberOfFinishedRuns == 0) ? "-" : schedulerSummary.getAccumulatedRunWaitingTime().devide(numberOfFinishedRuns).toString();

        // Raw numbers are exposed as data attributes, alongside the formatted text placeholders,
        // with memory given in plain bytes.
        String workerNumbersDataTags =
                "data-total=\"" + workerCountTotal + "\" " +
                        "data-unconnected=\"" + workerCountUnconnected + "\" " +
                        "data-connected=\"" + workerCountConnected + "\" " +
                        "data-working=\"" + workerCountWorking + "\" " +
                        "data-idle=\"" + workerCountIdle + "\" " +
                        "data-runs-active=\"" + runsActive + "\" " +
                        "data-scheduled-run-collections=\"" + runCollections + "\" " +
                        "data-user-occupied=\"" + workerCountUserOccupied + "\" " +
                        "data-overall-processors=\"" + masterSummary.getNumberOfProcessors() + "\" " +
                        "data-assigned-processors=\"" + masterSummary.getNumberOfAssignedProcessors() + "\" " +
                        "data-free-processors=\"" + masterSummary.getNumberOfFreeProcessors() + "\" " +
                        "data-overall-ram-byte=\"" + masterSummary.getRAM().toByte() + "\" " +
                        "data-assigned-ram-byte=\"" + masterSummary.getAssignedRAM().toByte() + "\" " +
                        "data-free-ram-byte=\"" + masterSummary.getFreeRAM().toByte() + "\" ";

        // Each unconnected worker entry is escaped on its own before the entries are joined with
        // line breaks.
        List<String> unconnectedWorkers = new ArrayList<>();
        for (Object unconnectedWorker : masterSummary.getUnconnectedWorkers()) {
            unconnectedWorkers.add(escapeHtml(unconnectedWorker));
        }

        // Each replace substitutes every occurrence of its literal placeholder. The large run and
        // worker row blocks are substituted last, so the earlier replacements scan only the
        // template and not the generated rows.
        return htmlTemplate
                .replace("%interval_seconds%",
                        Long.toString(repetitionInterval.toSeconds()))
                .replace("%timestamp%",
                        "<time data-timestamp=\"" + today.getTime() + "\">" + dateString + "</time>")
                .replace("%master_hostname%",
                        escapeHtml(masterHostname))
                .replace("%master_uptime%",
                        masterSummary.getUptime().toString())
                .replace("%master_uptime_data_attr%",
                        masterSummary.getUptime().toSeconds() + "s")
                .replace("%master_load%",
                        masterLoadString)

                .replace("%worker_numbers_data_attrs%",
                        workerNumbersDataTags)
                .replace("%workers_total%",
                        Integer.toString(workerCountTotal))
                .replace("%workers_connected%",
                        Integer.toString(workerCountConnected))
                .replace("%workers_working%",
                        Integer.toString(workerCountWorking))
                .replace("%workers_idle%",
                        Integer.toString(workerCountIdle))
                .replace("%workers_useroccupied%",
                        Integer.toString(workerCountUserOccupied))
                .replace("%workers_unconnected%",
                        Integer.toString(workerCountUnconnected))
                .replace("%workers_unconnected_list%",
                        Joiner.on("<br>\n").join(unconnectedWorkers))
                .replace("%unfinished_runs%",
                        Integer.toString(schedulerSummary.getNumberOfAssignedRuns() + schedulerSummary.getNumberOfUnassignedRuns()))
                .replace("%active_runs%",
                        Integer.toString(schedulerSummary.getNumberOfAssignedRuns()))
                .replace("%finished_runs%",
                        Integer.toString(numberOfFinishedRuns))
                .replace("%total_wall_time%",
                        schedulerSummary.getTimeConsumedByFinishedRuns().toString())
                .replace("%total_wall_time_data_attr%",
                        schedulerSummary.getTimeConsumedByFinishedRuns().toSeconds() + "s")
                .replace("%mean_time_to_finish%",
                        meanTimeToRunFinish)

                .replace("%stored_files%",
                        Integer.toString(
                                masterSummary.getFileStorageInformation().getNumberOfStoredFiles()))
                .replace("%stored_file_size%",
                        masterSummary.getFileStorageInformation().getStorageSize().toStringBothUnits())
                .replace("%stored_file_size_data_attr%",
                        masterSummary.getFileStorageInformation().getStorageSize().toByte() + "b")
                .replace("%run_table_rows%",
                        runHTMLTableRows.toString())
                .replace("%worker_table_rows%",
                        workerHTMLTableRows.toString());
    }

    /**
     * Shows only the time when the date falls on the current calendar day in the default time
     * zone, and the full date otherwise. Comparing year and day of year together stops the same
     * day number in a different year from matching.
     */
    private String formatDateTime(Date date) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(date.getTime());
        Calendar now = Calendar.getInstance();

        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            return timeFormat.format(date);
        } else {
            return dateTimeFormat.format(date);
        }
    }

    private String formatDateTime(long millis) {
        return formatDateTime(new Date(millis));
    }

    private StringBuilder generateRunCollectionHTMLTableRow(RunCollectionSummary runCollectionSummary, Map<String, Integer> executedRuns) {
        StringBuilder runHTMLTableRow = new StringBuilder();
        int numberOfFinishedRuns = runCollectionSummary.getNumberOfFinishedRuns();
        // Integer percentage of finished runs, truncated: 7 of 9 finished gives 700 / 9 = 77. The
        // collection must have at least one run, otherwise the division throws
        // ArithmeticException.
        int finishedPercentage = 100 * numberOfFinishedRuns / runCollectionSummary.getNumberOfRuns();
        int numberOfExecutedRuns = 0;
        String id = runCollectionSummary.getId();
        // A collection with no executing partition is absent from the map and shows 0 executing
        // runs.
        if (executedRuns.containsKey(id)) {
            numberOfExecutedRuns = executedRuns.get(id);
        }
        String timeAdded = formatDateTime(runCollectionSummary.getTimeAddedMillis());
        String estimatedCompletionTime = estimateCompletionTime(runCollectionSummary);

        ///////////////////////////////////////////
        // Row
        runHTMLTableRow.append("<tr");

        // Row title
        ScheduledRequirements requirements = runCollectionSummary.getRequirements();
        // The row's title attribute builds a multi-line tooltip that lists the requirements and
        // then the limitations, with each line ending in TITLE_NEWLINE.
        runHTMLTableRow.append(" title=\"Requirements:").append(TITLE_NEWLINE)
                .append("Processors: ").append(requirements.getProcessorRequirements()).append(TITLE_NEWLINE);
        if (requirements.getCPURequirements().isPresent()) {
            runHTMLTableRow.append("CPU Model: ")
                    .append(escapeHtml(requirements.getCPURequirements().get())).append(TITLE_NEWLINE);
        }
        if (requirements.getMemoryRequirements().isPresent()) {
            runHTMLTableRow.append("Memory: ")
                    .append(requirements.getMemoryRequirements().get()).append(TITLE_NEWLINE);
        }

        runHTMLTableRow.append(TITLE_NEWLINE)
                .append("Limitations: ").append(TITLE_NEWLINE);

        // Only the first Limitations entry is shown. The collection must carry at least one,
        // because get on an absent Guava Optional throws IllegalStateException.
        Limitations limitations = from(runCollectionSummary.getLimitations()).first().get();
        runHTMLTableRow.append("Time: ").append(limitations.getTimeLimit()).append(TITLE_NEWLINE);
        if (limitations.getMemoryLimit().isPresent()) {
            runHTMLTableRow.append("Memory: ").append(limitations.getMemoryLimit().get()).append(TITLE_NEWLINE);
        }
        if (limitations.getProcessorLimit().isPresent()) {
            runHTMLTableRow.append("Processors: ").append(limitations.getProcessorLimit().get()).append(TITLE_NEWLINE);
        }

        // The time line is always appended and every line ends with TITLE_NEWLINE, so this removes
        // exactly one trailing separator and the tooltip has no empty last line.
        runHTMLTableRow.delete(runHTMLTableRow.length() - TITLE_NEWLINE.length(), runHTMLTableRow.length());

        runHTMLTableRow.append("\"");

        // Row contents
        runHTMLTableRow.append(">");

        String owner = runCollectionSummary.getOwner();
        // The cells, in order: the id, colored by the owner's hue and the id's shade (which also
        // records the color for worker rows); the owner, with an asterisk when detachable; the
        // priority, with a prio-N class; total runs with executing runs in parentheses; finished
        // runs with a percentage that also sets the progress bar width; consumed wall time; time
        // added; and estimated completion. In format strings %% produces a literal percent sign,
        // so 77 becomes background-size: 77% 100%.
        runHTMLTableRow.append(htmlTableCell(escapeHtml(id), convertStringAndIDToHTMLColorAttribute(owner, id) + " class=\"rcid\""))
                .append(htmlTableCell(escapeHtml(owner) + (runCollectionSummary.isDetachable() ? '*' : "")))
                .append(htmlTableCell(runCollectionSummary.getPriority(), "class=\"prio-" + runCollectionSummary.getPriority() + "\""))
                .append(htmlTableCell(format("%d (%d)", runCollectionSummary.getNumberOfRuns(), numberOfExecutedRuns)))
                .append(htmlTableCell(format("%s (%d%%)", numberOfFinishedRuns, finishedPercentage),
                        format("class=\"progress\" style=\"background-size: %d%% 100%%\"", finishedPercentage)))
                .append(htmlTableCell(runCollectionSummary.getConsumedWallTime()))
                .append(htmlTableCell(timeAdded))
                .append(htmlTableCell(estimatedCompletionTime))
                .append("</tr>\n");

        return runHTMLTableRow;
    }

    /**
     * Extrapolates linearly from the pace so far: the elapsed time times the total number of runs,
     * divided by the finished runs, added to the time the collection was added. Example: added 30
     * minutes ago with 10 of 40 runs finished gives an estimated total of 120 minutes, so
     * completion is 90 minutes from now. With no finished run it returns unavailable.
     */
    private String estimateCompletionTime(RunCollectionSummary runCollectionSummary) {
        int numberOfFinishedRuns = runCollectionSummary.getNumberOfFinishedRuns();
        if (numberOfFinishedRuns > 0) {
            long passedMillis = System.currentTimeMillis() - runCollectionSummary.getTimeAddedMillis();
            long estimatedTotalMillis = passedMillis * runCollectionSummary.getNumberOfRuns() / numberOfFinishedRuns;
            long estimatedCompletionMillis = runCollectionSummary.getTimeAddedMillis() + estimatedTotalMillis;
            return formatDateTime(estimatedCompletionMillis);
        } else {
            return "unavailable";
        }
    }

    private StringBuilder generateWorkerHTMLTableRow(WorkerSummary workerSummary) {
        StringBuilder partitionDetails = new StringBuilder();

        // Processors reserved on this worker, compared below against its total processor count.
        int assignedProcessors = workerSummary.getNumberOfReservedProcessors();
        long reservedMemoryBytes = 0;
        ImmutableCollection<WorkerPartitionInformation> workerPartitions = workerSummary.getExecutorState().getPartitions();
        // Each partition becomes one row of the nested details table, and its reserved memory
        // values are summed in bytes for the memory bar and tooltip.
        for (WorkerPartitionInformation partitionInfo : workerPartitions) {
            partitionDetails
                    .append("<tr>")
                    .append(htmlTableCell(partitionInfo.getState()))
                    .append(htmlTableCell(escapeHtml(partitionInfo.getRunCollectionId()),
                            getColorAttributeForRunCollectionUUID(partitionInfo.getRunCollectionId())))
                    .append(htmlTableCell(format("%d processors", partitionInfo.getNumberOfProcessors())))
                    .append(htmlTableCell(format("%s memory", partitionInfo.getReservedMemory())))
                    .append("</tr>\n");
            reservedMemoryBytes += MemoryUnit.sum(partitionInfo.getReservedMemory().values()).toByte();
        }

        // Percentages use integer division and need a positive processor count: 6 reserved and 2
        // unusable out of 16 give 37 and 12.
        int usedProcessorPercentage = 100 * assignedProcessors / workerSummary.getNumberOfProcessors();
        int unusableProcessors = workerSummary.getNumberOfUnusableProcessors();
        int unusableProcessorPercentage = 100 * unusableProcessors / workerSummary.getNumberOfProcessors();

        // Memory percentages are taken against total memory minus SYSTEM_MEMORY rather than the
        // full total, so total memory must exceed SYSTEM_MEMORY. The product is computed as a
        // long, so large byte counts do not overflow int.
        int reservedMemoryPercentage = (int) ((100 * reservedMemoryBytes) / (workerSummary.getTotalMemory().toByte() - SYSTEM_MEMORY.toByte()));
        long unusableMemoryBytes = workerSummary.getUnusableMemory().toByte();
        int unusableMemoryPercentage = (int) ((100 * unusableMemoryBytes) / (workerSummary.getTotalMemory().toByte() - SYSTEM_MEMORY.toByte()));

        // Summary table rows
        String stateCSSClass = "class=\"state-" + workerSummary.getWorkerState() + "\"";
        // The escaped hostname gives the summary row and the details row matching id suffixes
        // after toggle-details- and worker-details-.
        String escapedHostname = escapeHostname(workerSummary.getWorkerHostname());

        StringBuilder workerRow = new StringBuilder();
        // The first three cells hold the hostname with load and uptime in its tooltip, the state
        // with relative user-occupied and idle time, and the partition count, whose class comes
        // from runCountCSSClass.
        workerRow.append("<tr class=\"toggle-row\" id=\"toggle-details-").append(escapedHostname).append("\">")
                .append(htmlTableCell(escapeHtml(workerSummary.getWorkerHostname()),
                                format("class=\"toggle-cell\" title=\"Load (1 min): %s%sUptime: %s\"",
                                        workerSummary.getLoadData().getLoad1MinuteString(),
                                        TITLE_NEWLINE,
                                        workerSummary.getUptime())
                        )
                )
                .append(htmlTableCell(workerSummary.getWorkerState(),
                        format(
                                "title=\"Relative user occupied time: %.2f %sRelative idle time: %.2f\" %s",
                                workerSummary.getWorkerStatistic().getRelativeUserOccupiedTime(),
                                TITLE_NEWLINE,
                                workerSummary.getWorkerStatistic().getRelativeIdleTime(),
                                stateCSSClass
                        )))
                .append(htmlTableCell(workerPartitions.size(),
                        String.format(
                                "%s title=\"Average cloud load: %.2f\"",
                                runCountCSSClass(workerSummary, usedProcessorPercentage, reservedMemoryPercentage),
                                workerSummary.getWorkerStatistic().getOverallLoad()
                        )));

        // The health cell has no text. Its class is the lower-cased health value, and its tooltip
        // lists the symptoms one per line, or a fixed message when the worker is healthy.
        WorkerHealthAnalysis workerHealthAnalysis = WorkerHealthAnalysis.analyzeHealth(workerSummary);
        WorkerHealth health = workerHealthAnalysis.getHealth();
        Iterable<String> symptoms = workerHealthAnalysis.getSymptoms();
        workerRow.append(
                htmlTableCell(
                        "",
                        format(" class=\"%s\" title=\"%s\"",
                                health.toString().toLowerCase(),
                                health == WorkerHealth.HEALTHY
                                        ? "worker is healthy"
                                        : Joiner.on(TITLE_NEWLINE).join(symptoms)))
        );

        // The processor and memory cells each draw two background bars, in use and unusable, and
        // their tooltips add the usable remainder. For processors that remainder is total minus
        // unusable minus reserved, e.g. 16 - 2 - 6 = 8.
        workerRow
                .append(htmlTableCell(escapeHtml(workerSummary.getCPUName())))
                .append(htmlTableCell(workerSummary.getNumberOfProcessors(),
                        format(
                                "class=\"processor-usage\" style=\"background-size: %d%% 100%%, %d%% 100%%\" " +
                                        "title=\"%d total, &#10;%d unusable, &#10;%d used by the VerifierCloud, &#10;%d usable\"",
                                usedProcessorPercentage, unusableProcessorPercentage,
                                workerSummary.getNumberOfProcessors(),
                                unusableProcessors,
                                assignedProcessors,
                                workerSummary.getNumberOfProcessors() - unusableProcessors - assignedProcessors)))
                .append(htmlTableCell(workerSummary.getTotalMemory(),
                        format(
                                "class=\"memory-usage\" style=\"background-size: %d%% 100%%, %d%% 100%%\" " +
                                        "title=\"%s total, &#10;%s unusable, &#10;%s reserved by the VerifierCloud, &#10;%s usable\"",
                                reservedMemoryPercentage, unusableMemoryPercentage,
                                workerSummary.getTotalMemory().toStringBothUnits(),
                                workerSummary.getUnusableMemory().toStringBothUnits(),
                                bytes(reservedMemoryBytes).toStringBothUnits(),
                                workerSummary.getFreeMemory().toStringBothUnits())))
                .append("</tr>\n");

        // Table row containing worker details
        String workerDetailsCSSClasses;
        // A worker without partitions still gets a details row, which is marked worker-empty.
        if (partitionDetails.length() > 0) {
            workerDetailsCSSClasses = "worker-details";
        } else {
            workerDetailsCSSClasses = "worker-details worker-empty";
        }
        // colspan 7 matches the seven cells of the summary row: hostname, state, run count,
        // health, CPU, processors and memory.
        workerRow.append(format("<tr class=\"%s\" id=\"worker-details-%s\">",
                workerDetailsCSSClasses, escapedHostname))
                .append(htmlTableCell("<table>" + partitionDetails + "</table>", "colspan=\"7\""))
                .append("</tr>\n\n");

        return workerRow;
    }

    /**
     * The checks run in order and the first match wins. A user-occupied worker is classed occupied
     * even if it has partitions. Otherwise, no partitions means empty. After that, all processors
     * reserved or more than 85 percent of memory reserved means full, so 50 percent of processors
     * with 90 percent of memory counts as full.
     */
    private String runCountCSSClass(WorkerSummary workerSummary, int usedProcessorPercentage, int usedMemoryPercentage) {
        String runCountCSSClass;
        if (workerSummary.getWorkerState() == USER_OCCUPIED) {
            runCountCSSClass = "class=\"runcount-occupied\"";
        } else if (workerSummary.getExecutorState().getPartitions().size() == 0) {
            runCountCSSClass = "class=\"runcount-empty\"";
        } else if (usedProcessorPercentage == 100 || usedMemoryPercentage > 85) {
            runCountCSSClass = "class=\"runcount-full\"";
        } else {
            runCountCSSClass = "class=\"runcount-hasruns\"";
        }
        return runCountCSSClass;
    }

    /**
     * Orders workers by CPU name and then by hostname, both compared in their natural order.
     */
    private static final class CPUHostnameWorkerComparator implements Comparator<WorkerSummary>, Serializable {

        private static final long serialVersionUID = -6607685260946673180L;

        @Override
        public int compare(WorkerSummary o1, WorkerSummary o2) {
            return ComparisonChain.start()
                    .compare(o1.getCPUName(), o2.getCPUName())
                    .compare(o1.getWorkerHostname(), o2.getWorkerHostname())
                    .result();
        }
    }

    /**
     * Orders run collections by owner and then by time added, oldest first, so each owner's
     * collections stay together in the order they were added.
     */
    private static final class RunCollectionComparator implements Comparator<RunCollectionSummary>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(RunCollectionSummary o1, RunCollectionSummary o2) {
            return ComparisonChain.start()
                    .compare(o1.getOwner(), o2.getOwner())
                    .compare(o1.getTimeAddedMillis(), o2.getTimeAddedMillis())
                    .result();
        }
    }

    /**
     * Reads template.html from this class's package on the classpath and decodes it as UTF-8. A
     * read failure is logged as SEVERE and rethrown as an unchecked exception, which aborts the
     * constructor.
     */
    private String loadHTMLTemplate() {
        try (InputStream templateStream = getClass().getResourceAsStream("template.html")) {
            return CharStreams.toString(new InputStreamReader(templateStream, "UTF-8"));
        } catch (IOException e) {
            logger.logf(SEVERE, "Could not load HTML template.");
            throw new RuntimeException("Could not load HTML template.");
        }
    }

}
