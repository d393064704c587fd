/*
 * Holds the in-memory state of AI processing for one ad-hoc subprocess instance. Phase names the
 * stages that state moves through. AIContext is the mutable per-instance state: fixed identity
 * values, the current phase and counters, pending results keyed by node id, one set of node ids
 * per stage, node names, and an append-only list of ExecutionRecord entries. Every getter returns
 * the live collection, so a caller that changes a returned set, map or list changes the context
 * itself. The sets are LinkedHashSet and the maps LinkedHashMap, so iteration keeps insertion
 * order and a repeated node id is stored once.
 */
package ai.alriria.kogito.addons.adhocsubprocess;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** State of the AI processing of an ad-hoc subprocess. */
public final class AIProcessing {

    /**
     * The class only groups the nested types, so the private constructor keeps it from being
     * instantiated.
     */
    private AIProcessing() {
    }

    /**
     * A context starts in PRE_HUMAN, and ExecutionRecord tags each entry with one of these values.
     */
    public enum Phase {
        PRE_HUMAN, AI, HUMAN, POST_HUMAN, COMPLETED
    }

    /** The state of one process instance's AI processing. */
    public static class AIContext {

        /**
         * The identity values are final and set only by the constructor, so they cannot change
         * after creation.
         */
        private final String processInstanceId;
        private final String processId;
        private final String aiNodeDefinitionId;
        private final String skillResourcePath;
        private final String bpmnResourcePath;
        /**
         * Stored as given: nothing in this class compares evaluationCount against it.
         */
        private final int maxEvaluationLoops;
        private Phase currentPhase = Phase.PRE_HUMAN;
        private int evaluationCount;
        private boolean asyncRunning;
        /**
         * Defaults to the moment the context is constructed; setCreatedAt overrides it, for
         * example when a stored context is rebuilt with its original time.
         */
        private Instant createdAt = Instant.now();
        /**
         * Not final: setInitialProcessVars replaces the whole map with the caller's reference, so
         * an immutable map such as Map.of makes later puts through the getter throw.
         */
        private Map<String, Object> initialProcessVars = new LinkedHashMap<>();
        /**
         * One entry per node id; a LinkedHashMap also accepts a null result value.
         */
        private final Map<String, Map<String, Object>> pendingResults = new LinkedHashMap<>();
        private final Set<String> preHumanNodes = new LinkedHashSet<>();
        private final Set<String> preHumanCompleted = new LinkedHashSet<>();
        private final Set<String> aiNodes = new LinkedHashSet<>();
        private final Set<String> humanRequiredNodes = new LinkedHashSet<>();
        private final Set<String> postHumanNodes = new LinkedHashSet<>();
        private final Set<String> postHumanCompleted = new LinkedHashSet<>();
        /**
         * These two sets hold instance ids registered as triggers, not node ids.
         */
        private final Set<String> preHumanTriggeredInstances = new LinkedHashSet<>();
        private final Set<String> postHumanTriggeredInstances = new LinkedHashSet<>();
        private final Set<String> nodesProcessed = new LinkedHashSet<>();
        private final Map<String, String> nodeNames = new LinkedHashMap<>();
        /**
         * History keeps every appended record in order, duplicates included, unlike the sets
         * above.
         */
        private final List<ExecutionRecord> executionHistory = new ArrayList<>();

        public AIContext(final String processInstanceId, final String processId, final String aiNodeDefinitionId,
                final String skillResourcePath, final String bpmnResourcePath, final int maxEvaluationLoops) {
            this.processInstanceId = processInstanceId;
            this.processId = processId;
            this.aiNodeDefinitionId = aiNodeDefinitionId;
            this.skillResourcePath = skillResourcePath;
            this.bpmnResourcePath = bpmnResourcePath;
            this.maxEvaluationLoops = maxEvaluationLoops;
        }

        public String getProcessInstanceId() { return processInstanceId; }
        public String getProcessId() { return processId; }
        public String getAiNodeDefinitionId() { return aiNodeDefinitionId; }
        public String getSkillResourcePath() { return skillResourcePath; }
        public String getBpmnResourcePath() { return bpmnResourcePath; }
        public int getMaxEvaluationLoops() { return maxEvaluationLoops; }
        public Phase getCurrentPhase() { return currentPhase; }
        public void setCurrentPhase(final Phase currentPhase) { this.currentPhase = currentPhase; }
        public int getEvaluationCount() { return evaluationCount; }
        public void setEvaluationCount(final int evaluationCount) { this.evaluationCount = evaluationCount; }
        public boolean isAsyncRunning() { return asyncRunning; }
        public void setAsyncRunning(final boolean asyncRunning) { this.asyncRunning = asyncRunning; }
        public Instant getCreatedAt() { return createdAt; }
        public void setCreatedAt(final Instant createdAt) { this.createdAt = createdAt; }
        public Map<String, Object> getInitialProcessVars() { return initialProcessVars; }
        public void setInitialProcessVars(final Map<String, Object> vars) { initialProcessVars = vars; }
        public Map<String, Map<String, Object>> getPendingResults() { return pendingResults; }

        /**
         * Replaces any earlier result for the same node: storing "n1" with null and then with
         * Map.of() leaves one "n1" entry holding the empty map.
         */
        public void storePendingResults(final String nodeId, final Map<String, Object> results) {
            pendingResults.put(nodeId, results);
        }

        public Set<String> getPreHumanNodes() { return preHumanNodes; }
        /**
         * Adding an id that is already present changes nothing, because the set ignores duplicates
         * and the boolean from add is discarded.
         */
        public void addPreHumanNode(final String nodeId) { preHumanNodes.add(nodeId); }
        public Set<String> getPreHumanCompleted() { return preHumanCompleted; }
        public void markPreHumanCompleted(final String nodeId) { preHumanCompleted.add(nodeId); }
        public Set<String> getAiNodes() { return aiNodes; }
        public void addAiNode(final String nodeId) { aiNodes.add(nodeId); }
        public Set<String> getHumanRequiredNodes() { return humanRequiredNodes; }
        public void addHumanRequiredNode(final String nodeId) { humanRequiredNodes.add(nodeId); }
        public Set<String> getPostHumanNodes() { return postHumanNodes; }
        public void addPostHumanNode(final String nodeId) { postHumanNodes.add(nodeId); }
        public Set<String> getPostHumanCompleted() { return postHumanCompleted; }
        public void markPostHumanCompleted(final String nodeId) { postHumanCompleted.add(nodeId); }
        public Set<String> getPreHumanTriggeredInstances() { return preHumanTriggeredInstances; }
        public void registerPreHumanTrigger(final String instanceId) { preHumanTriggeredInstances.add(instanceId); }
        public Set<String> getPostHumanTriggeredInstances() { return postHumanTriggeredInstances; }
        public void registerPostHumanTrigger(final String instanceId) { postHumanTriggeredInstances.add(instanceId); }
        public Set<String> getNodesProcessed() { return nodesProcessed; }
        public void addProcessedNode(final String nodeId) { nodesProcessed.add(nodeId); }
        public Map<String, String> getNodeNames() { return nodeNames; }
        /**
         * Copies every given pair over the current names, overwriting ids already present and
         * keeping names for ids the argument does not mention.
         */
        public void putAllNodeNames(final Map<String, String> names) { nodeNames.putAll(names); }
        public List<ExecutionRecord> getExecutionHistory() { return executionHistory; }
        public void addExecutionRecord(final ExecutionRecord record) { executionHistory.add(record); }
    }

    /** One node execution in a context's history. */
    public record ExecutionRecord(String nodeId, String nodeName, Instant timestamp, Phase phase, boolean autoCompleted,
            String executionPrompt, Map<String, Object> dataIn, Map<String, Object> dataOut) {

        /**
         * Bean-style accessors that return the same values as the record's own component
         * accessors; the maps are returned by reference, not copied.
         */
        public String getNodeId() { return nodeId; }
        public String getNodeName() { return nodeName; }
        public Instant getTimestamp() { return timestamp; }
        public Phase getPhase() { return phase; }
        public boolean isAutoCompleted() { return autoCompleted; }
        public String getExecutionPrompt() { return executionPrompt; }
        public Map<String, Object> getDataIn() { return dataIn; }
        public Map<String, Object> getDataOut() { return dataOut; }
    }
}
