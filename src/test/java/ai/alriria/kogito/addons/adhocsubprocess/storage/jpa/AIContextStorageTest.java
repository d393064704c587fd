/*
 * Checks BaseAIContextRepository and AIContextMapper against the "ai-context" persistence unit
 * through one shared EntityManager. Each test empties both tables first, and every write runs in
 * tx, which commits and then clears the manager, so later queries and finds read from the
 * database. The tests cover a first save and a re-save of the same id, a full field round trip,
 * removal, recent-first listing, and the mapper's handling of missing data.
 */
package ai.alriria.kogito.addons.adhocsubprocess.storage.jpa;

import static org.junit.jupiter.api.Assertions.*;

import ai.alriria.kogito.addons.adhocsubprocess.AIProcessing.AIContext;
import ai.alriria.kogito.addons.adhocsubprocess.AIProcessing.ExecutionRecord;
import ai.alriria.kogito.addons.adhocsubprocess.AIProcessing.Phase;
import ai.alriria.kogito.addons.adhocsubprocess.storage.jpa.entity.AIContextEntity;
import ai.alriria.kogito.addons.adhocsubprocess.storage.jpa.mapper.AIContextMapper;
import ai.alriria.kogito.addons.adhocsubprocess.storage.jpa.repository.BaseAIContextRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Persistence;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;
import java.util.Map;

class AIContextStorageTest {

    private static final Instant T0 = Instant.parse("2026-01-01T10:00:00Z");
    /**
     * Created once when the class loads and shared by every test, which is why tx clears it after
     * each commit.
     */
    private static final EntityManager EM = Persistence.createEntityManagerFactory("ai-context")
            .createEntityManager();
    /**
     * Anonymous subclass whose only override supplies the shared EntityManager.
     */
    private final BaseAIContextRepository repo = new BaseAIContextRepository() {
        @Override
        protected EntityManager entityManager() { return EM; }
    };

    @BeforeEach
    void clear() {
        // Records go first because they reference contexts by foreign key, and bulk JPQL deletes
        // do not cascade.
        tx(() -> EM.createQuery("DELETE FROM ExecutionRecordEntity").executeUpdate());
        tx(() -> EM.createQuery("DELETE FROM AIContextEntity").executeUpdate());
    }

    private static void tx(final Runnable work) {
        EM.getTransaction().begin();
        work.run();
        EM.getTransaction().commit();
        // Clearing detaches all loaded entities, so the next read cannot be served from instances
        // cached by an earlier step.
        EM.clear();
    }

    /**
     * Prepends SELECT to the given text and returns the raw result list.
     */
    private static List<?> query(final String select) {
        return EM.createQuery("SELECT " + select).getResultList();
    }

    /**
     * Builds a context with two history records, n0 and n1, one second apart, where only n0 is
     * auto-completed and the data maps carry the record's index.
     */
    private static AIContext context(final String id, final Instant createdAt) {
        final AIContext ctx = new AIContext(id, "order", "ai-1", "skill.md", "order.bpmn", 3);
        ctx.setCreatedAt(createdAt);
        for (int i = 0; i < 2; i++) {
            ctx.addExecutionRecord(new ExecutionRecord("n" + i, "N" + i, T0.plusSeconds(i), Phase.AI, i == 0, "p",
                    Map.of("in", i), Map.of("out", i)));
        }
        return ctx;
    }

    @Test
    void saveStoresNewContextWithItsHistory() {
        tx(() -> repo.save(context("pi", T0)));
        assertEquals(List.of(T0), query("createdAt FROM AIContextEntity"));
        assertEquals(List.of(2L), query("COUNT(*) FROM ExecutionRecordEntity"));
    }

    @Test
    void saveAgainUpdatesRowInPlaceAndReplacesHistory() {
        tx(() -> repo.save(context("pi", T0)));
        final Instant first = (Instant) query("updatedAt FROM AIContextEntity").get(0);
        // Same id saved with a creation time 60 seconds later; the asserts expect the stored
        // creation time to stay at T0, updatedAt to advance, and the history to be replaced rather
        // than appended.
        tx(() -> repo.save(context("pi", T0.plusSeconds(60))));
        assertEquals(List.of(T0), query("createdAt FROM AIContextEntity"));
        assertTrue(first.isBefore((Instant) query("updatedAt FROM AIContextEntity").get(0)));
        assertEquals(List.of(0, 1), query("sequenceNum FROM ExecutionRecordEntity ORDER BY 1"));
    }

    @Test
    void findReturnsEverySavedField() {
        final AIContext ctx = context("pi", T0);
        ctx.setCurrentPhase(Phase.POST_HUMAN);
        ctx.setEvaluationCount(2);
        ctx.setAsyncRunning(true);
        ctx.setInitialProcessVars(Map.of("v", "x"));
        ctx.storePendingResults("n0", Map.of("r", 7));
        // A null result is saved here on purpose to see how it comes back.
        ctx.storePendingResults("n1", null);
        ctx.addPreHumanNode("a");
        ctx.markPreHumanCompleted("b");
        ctx.addAiNode("c");
        ctx.addHumanRequiredNode("d");
        ctx.addPostHumanNode("e");
        ctx.markPostHumanCompleted("f");
        ctx.registerPreHumanTrigger("g");
        ctx.registerPostHumanTrigger("h");
        ctx.addProcessedNode("i");
        ctx.putAllNodeNames(Map.of("n0", "N0"));
        tx(() -> repo.save(ctx));
        // Changing n1 to an empty map after saving, and still expecting equality, shows that a
        // stored null result loads as an empty map.
        ctx.storePendingResults("n1", Map.of());
        // Compares every field at once; ExecutionRecord entries compare by component values
        // because records define equals that way.
        assertEquals(state(ctx), state(repo.find("pi")));
        // An id that was never saved gives null, not an exception.
        assertNull(repo.find("unknown"));
    }

    private static List<?> state(final AIContext c) {
        return List.of(c.getProcessInstanceId(), c.getProcessId(), c.getAiNodeDefinitionId(),
                c.getSkillResourcePath(), c.getBpmnResourcePath(), c.getMaxEvaluationLoops(), c.getCurrentPhase(),
                c.getEvaluationCount(), c.isAsyncRunning(), c.getCreatedAt(), c.getInitialProcessVars(),
                c.getPendingResults(), c.getPreHumanNodes(), c.getPreHumanCompleted(), c.getAiNodes(),
                c.getHumanRequiredNodes(), c.getPostHumanNodes(), c.getPostHumanCompleted(),
                c.getPreHumanTriggeredInstances(), c.getPostHumanTriggeredInstances(), c.getNodesProcessed(),
                c.getNodeNames(), c.getExecutionHistory());
    }

    @Test
    void removeDeletesContextAndHistory() {
        tx(() -> repo.save(context("pi", T0)));
        tx(() -> {
            repo.remove("pi");
            // Removing an unknown id inside the same transaction is expected to pass without
            // error.
            repo.remove("unknown");
        });
        assertNull(repo.find("pi"));
        // The context's two history rows must be gone as well.
        assertEquals(List.of(0L), query("COUNT(*) FROM ExecutionRecordEntity"));
    }

    @Test
    void findRecentGivesNewestFirstUpToLimit() {
        // Saved out of creation order, so the result must follow createdAt and not the order of
        // saving.
        tx(() -> {
            repo.save(context("old", T0));
            repo.save(context("new", T0.plusSeconds(9)));
            repo.save(context("mid", T0.plusSeconds(5)));
        });
        // With limit 2, "new" (9 seconds after T0) comes before "mid" (5 seconds), and "old" is
        // left out.
        assertEquals(List.of("new", "mid"), repo.findRecent(2).stream().map(AIContext::getProcessInstanceId).toList());
        // A negative limit is expected to give an empty list.
        assertEquals(List.of(), repo.findRecent(-1));
    }

    @Test
    void mapperWritesOntoExistingEntityAndLoadsMissingCollectionsEmpty() {
        // A null creation time checks that the mapper fills one in, as the assert below expects.
        final AIContext ctx = context("pi", null);
        ctx.addPreHumanNode("a");
        final AIContextEntity entity = AIContextMapper.toEntity(ctx);
        // The two-argument toEntity writes onto the given entity and returns that same instance.
        assertSame(entity, AIContextMapper.toEntity(ctx, entity));
        assertNotNull(entity.getCreatedAt());
        // Dropping the "preHumanNodes" key must still give an empty set, and a null map must do
        // the same for every collection.
        entity.getNodeCollections().remove("preHumanNodes");
        assertTrue(AIContextMapper.toDomain(entity).getPreHumanNodes().isEmpty());
        entity.setNodeCollections(null);
        assertTrue(AIContextMapper.toDomain(entity).getAiNodes().isEmpty());
        entity.setCurrentPhase("UNKNOWN");
        // "UNKNOWN" matches no Phase constant, so mapping must throw IllegalArgumentException, as
        // Enum.valueOf does.
        assertThrows(IllegalArgumentException.class, () -> AIContextMapper.toDomain(entity));
    }
}
