package ai.alriria.kogito.addons.adhocsubprocess.storage.jpa.mapper;

import ai.alriria.kogito.addons.adhocsubprocess.AIProcessing;
import ai.alriria.kogito.addons.adhocsubprocess.storage.jpa.entity.AIContextEntity;
import ai.alriria.kogito.addons.adhocsubprocess.storage.jpa.entity.ExecutionRecordEntity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Helper for entity <-> AIContext mapping.
 */
public final class AIContextMapper {

    /** Keys of the node collections stored on the entity. */
    private static final String K_PRE_HUMAN_NODES = "preHumanNodes";
    private static final String K_PRE_HUMAN_COMPLETED = "preHumanCompleted";
    private static final String K_AI_NODES = "aiNodes";
    private static final String K_HUMAN_REQUIRED_NODES = "humanRequiredNodes";
    private static final String K_POST_HUMAN_NODES = "postHumanNodes";
    private static final String K_POST_HUMAN_COMPLETED = "postHumanCompleted";
    private static final String K_PRE_HUMAN_TRIGGERED = "preHumanTriggeredInstances";
    private static final String K_POST_HUMAN_TRIGGERED = "postHumanTriggeredInstances";
    private static final String K_NODES_PROCESSED = "nodesProcessed";

    /**
     * Only static methods are offered, so no instances are created.
     */
    private AIContextMapper() {
    }

    /**
     * Always builds a new entity, so createdAt comes from the context or, failing that, the
     * current time.
     */
    public static AIContextEntity toEntity(final AIProcessing.AIContext ctx) {
        return toEntity(ctx, null);
    }

    /**
     * When existing is non-null, every field is written onto that same object and it is returned,
     * so a loaded entity keeps its identity; otherwise a new entity is filled and returned.
     */
    public static AIContextEntity toEntity(final AIProcessing.AIContext ctx, final AIContextEntity existing) {
        final AIContextEntity e = existing != null ? existing : new AIContextEntity();

        // Taken once so that updatedAt and a defaulted createdAt get the same instant.
        final Instant now = Instant.now();
        e.setProcessInstanceId(ctx.getProcessInstanceId());
        e.setProcessId(ctx.getProcessId());
        e.setAiNodeDefinitionId(ctx.getAiNodeDefinitionId());
        e.setSkillResourcePath(ctx.getSkillResourcePath());
        e.setBpmnResourcePath(ctx.getBpmnResourcePath());
        e.setMaxEvaluationLoops(ctx.getMaxEvaluationLoops());
        // The phase is stored as its enum constant name and read back with Phase.valueOf, so
        // renaming a constant makes rows stored under the old name fail to load.
        e.setCurrentPhase(ctx.getCurrentPhase().name());
        e.setEvaluationCount(ctx.getEvaluationCount());
        e.setAsyncRunning(ctx.isAsyncRunning());

        // Copied into a new LinkedHashMap so the entity does not share the context's map, and
        // insertion order is kept.
        e.setInitialProcessVars(new LinkedHashMap<>(ctx.getInitialProcessVars()));

        final Map<String, Map<String, Object>> pendingCopy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> kv : ctx.getPendingResults().entrySet()) {
            // A null inner map is stored as an empty map, e.g. {"n1": null} becomes {"n1": {}},
            // while each non-null inner map is copied.
            pendingCopy.put(kv.getKey(), kv.getValue() != null ? new LinkedHashMap<>(kv.getValue())
                    : new LinkedHashMap<>());
        }
        e.setPendingResults(pendingCopy);

        // Node collections
        final Map<String, Set<String>> collections = new LinkedHashMap<>();
        // Each set is copied into a LinkedHashSet, and the whole map then replaces the entity's
        // previous collections instead of being merged into them.
        collections.put(K_PRE_HUMAN_NODES, new LinkedHashSet<>(ctx.getPreHumanNodes()));
        collections.put(K_PRE_HUMAN_COMPLETED, new LinkedHashSet<>(ctx.getPreHumanCompleted()));
        collections.put(K_AI_NODES, new LinkedHashSet<>(ctx.getAiNodes()));
        collections.put(K_HUMAN_REQUIRED_NODES, new LinkedHashSet<>(ctx.getHumanRequiredNodes()));
        collections.put(K_POST_HUMAN_NODES, new LinkedHashSet<>(ctx.getPostHumanNodes()));
        collections.put(K_POST_HUMAN_COMPLETED, new LinkedHashSet<>(ctx.getPostHumanCompleted()));
        collections.put(K_PRE_HUMAN_TRIGGERED, new LinkedHashSet<>(ctx.getPreHumanTriggeredInstances()));
        collections.put(K_POST_HUMAN_TRIGGERED, new LinkedHashSet<>(ctx.getPostHumanTriggeredInstances()));
        collections.put(K_NODES_PROCESSED, new LinkedHashSet<>(ctx.getNodesProcessed()));
        e.setNodeCollections(collections);

        e.setNodeNames(new LinkedHashMap<>(ctx.getNodeNames()));

        // Replace execution history items
        final List<ExecutionRecordEntity> history = e.getExecutionHistory();
        // The entity's own list object is cleared and refilled rather than swapped for a new list,
        // so earlier children are dropped from it while the list instance stays the same.
        history.clear();
        int seq = 0;
        for (AIProcessing.ExecutionRecord r : ctx.getExecutionHistory()) {
            final ExecutionRecordEntity child = new ExecutionRecordEntity();
            child.setContext(e);
            // Numbering restarts at zero on every call and follows the context's history order,
            // e.g. three records get 0, 1 and 2.
            child.setSequenceNum(seq++);
            child.setNodeId(r.getNodeId());
            child.setNodeName(r.getNodeName());
            child.setTimestamp(r.getTimestamp());
            child.setPhase(r.getPhase().name());
            child.setAutoCompleted(r.isAutoCompleted());
            child.setExecutionPrompt(r.getExecutionPrompt());
            child.setDataIn(new LinkedHashMap<>(r.getDataIn()));
            child.setDataOut(new LinkedHashMap<>(r.getDataOut()));
            history.add(child);
        }

        // createdAt is only filled when the entity has none, so an entity that already has one
        // keeps it across saves.
        if (e.getCreatedAt() == null) {
            e.setCreatedAt(ctx.getCreatedAt() != null ? ctx.getCreatedAt() : now);
        }
        e.setUpdatedAt(now);
        return e;
    }

    /**
     * The six identity fields go through the constructor; phase, counters, maps, node sets and
     * history are then applied through setters and add methods.
     */
    public static AIProcessing.AIContext toDomain(final AIContextEntity e) {
        final AIProcessing.AIContext ctx = new AIProcessing.AIContext(
                e.getProcessInstanceId(),
                e.getProcessId(),
                e.getAiNodeDefinitionId(),
                e.getSkillResourcePath(),
                e.getBpmnResourcePath(),
                e.getMaxEvaluationLoops()
        );
        // Phase.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for a null one.
        ctx.setCurrentPhase(AIProcessing.Phase.valueOf(e.getCurrentPhase()));
        ctx.setEvaluationCount(e.getEvaluationCount());
        ctx.setAsyncRunning(e.isAsyncRunning());
        // With a null createdAt, the context keeps whatever value its constructor gave it.
        if (e.getCreatedAt() != null) {
            ctx.setCreatedAt(e.getCreatedAt());
        }

        ctx.setInitialProcessVars(new LinkedHashMap<>(
                e.getInitialProcessVars() != null ? e.getInitialProcessVars() : new LinkedHashMap<>()));

        if (e.getPendingResults() != null) {
            for (Map.Entry<String, Map<String, Object>> kv : e.getPendingResults().entrySet()) {
                // Entries go through storePendingResults one key at a time instead of replacing
                // the context's map.
                ctx.storePendingResults(kv.getKey(), kv.getValue());
            }
        }

        // A missing map or missing key adds nothing, because the forEach helper skips null sets.
        final Map<String, Set<String>> collections = e.getNodeCollections() != null ? e.getNodeCollections()
                : new LinkedHashMap<>();
        forEach(collections.get(K_PRE_HUMAN_NODES), ctx::addPreHumanNode);
        forEach(collections.get(K_PRE_HUMAN_COMPLETED), ctx::markPreHumanCompleted);
        forEach(collections.get(K_AI_NODES), ctx::addAiNode);
        forEach(collections.get(K_HUMAN_REQUIRED_NODES), ctx::addHumanRequiredNode);
        forEach(collections.get(K_POST_HUMAN_NODES), ctx::addPostHumanNode);
        forEach(collections.get(K_POST_HUMAN_COMPLETED), ctx::markPostHumanCompleted);
        forEach(collections.get(K_PRE_HUMAN_TRIGGERED), ctx::registerPreHumanTrigger);
        forEach(collections.get(K_POST_HUMAN_TRIGGERED), ctx::registerPostHumanTrigger);
        forEach(collections.get(K_NODES_PROCESSED), ctx::addProcessedNode);

        ctx.putAllNodeNames(e.getNodeNames());

        final List<ExecutionRecordEntity> history = e.getExecutionHistory() != null ? e.getExecutionHistory()
                : new ArrayList<>();
        // Records are added in the order the entity's list returns them.
        for (ExecutionRecordEntity r : history) {
            ctx.addExecutionRecord(new AIProcessing.ExecutionRecord(
                    r.getNodeId(),
                    r.getNodeName(),
                    r.getTimestamp(),
                    AIProcessing.Phase.valueOf(r.getPhase()),
                    r.isAutoCompleted(),
                    r.getExecutionPrompt(),
                    r.getDataIn(),
                    r.getDataOut()
            ));
        }
        return ctx;
    }

    /**
     * Null-tolerant iteration: a null set means no action calls.
     */
    private static void forEach(final Set<String> source, final Consumer<String> action) {
        if (source != null) {
            source.forEach(action);
        }
    }
}
