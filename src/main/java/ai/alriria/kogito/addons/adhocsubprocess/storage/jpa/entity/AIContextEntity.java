/*
 * Maps an AIContext onto one database row keyed by process instance id. Scalar fields become
 * columns, the phase is kept as its name, and the maps are stored as JSON. All of the context's
 * node-id sets are folded into the single nodeCollections JSON map, keyed by collection name. The
 * execution history lives in separate ExecutionRecordEntity rows owned through the context field,
 * and updatedAt exists only here, with no counterpart in AIContext.
 */
package ai.alriria.kogito.addons.adhocsubprocess.storage.jpa.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stored AI context, one row per process instance. */
@Entity
public class AIContextEntity {

    /**
     * Using the process instance id as key gives one row per instance, so saving the same id again
     * updates that row instead of adding one.
     */
    @Id
    private String processInstanceId;
    private String processId;
    private String aiNodeDefinitionId;
    private String skillResourcePath;
    private String bpmnResourcePath;
    private int maxEvaluationLoops;
    /**
     * Stored as the Phase name; the storage test expects a name that matches no constant to make
     * mapping back fail with IllegalArgumentException.
     */
    private String currentPhase;
    private int evaluationCount;
    private boolean asyncRunning;
    private Instant createdAt;
    /**
     * Has a setter but no getter here; the storage test reads it by query and expects it to move
     * forward when a context is saved again.
     */
    private Instant updatedAt;

    @JdbcTypeCode(SqlTypes.JSON)
    private Map<String, Object> initialProcessVars;

    @JdbcTypeCode(SqlTypes.JSON)
    private Map<String, Map<String, Object>> pendingResults;

    /**
     * Keys are collection names such as "preHumanNodes"; the storage test expects a missing key,
     * or a null map, to load as an empty set.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    private Map<String, Set<String>> nodeCollections;

    @JdbcTypeCode(SqlTypes.JSON)
    private Map<String, String> nodeNames;

    /**
     * mappedBy makes ExecutionRecordEntity.context the owning side that holds the foreign key.
     * Cascade ALL carries persist and remove of the context to its records, orphanRemoval deletes
     * rows dropped from this list, and OrderBy returns them by sequenceNum when loaded.
     */
    @OneToMany(mappedBy = "context", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("sequenceNum")
    private List<ExecutionRecordEntity> executionHistory = new ArrayList<>();

    public String getProcessInstanceId() { return processInstanceId; }
    public void setProcessInstanceId(final String processInstanceId) { this.processInstanceId = processInstanceId; }
    public String getProcessId() { return processId; }
    public void setProcessId(final String processId) { this.processId = processId; }
    public String getAiNodeDefinitionId() { return aiNodeDefinitionId; }
    public void setAiNodeDefinitionId(final String aiNodeDefinitionId) { this.aiNodeDefinitionId = aiNodeDefinitionId; }
    public String getSkillResourcePath() { return skillResourcePath; }
    public void setSkillResourcePath(final String skillResourcePath) { this.skillResourcePath = skillResourcePath; }
    public String getBpmnResourcePath() { return bpmnResourcePath; }
    public void setBpmnResourcePath(final String bpmnResourcePath) { this.bpmnResourcePath = bpmnResourcePath; }
    public int getMaxEvaluationLoops() { return maxEvaluationLoops; }
    public void setMaxEvaluationLoops(final int maxEvaluationLoops) { this.maxEvaluationLoops = maxEvaluationLoops; }
    public String getCurrentPhase() { return currentPhase; }
    public void setCurrentPhase(final String currentPhase) { this.currentPhase = currentPhase; }
    public int getEvaluationCount() { return evaluationCount; }
    public void setEvaluationCount(final int evaluationCount) { this.evaluationCount = evaluationCount; }
    public boolean isAsyncRunning() { return asyncRunning; }
    public void setAsyncRunning(final boolean asyncRunning) { this.asyncRunning = asyncRunning; }
    public Instant getCreatedAt() { return createdAt; }
    public void setCreatedAt(final Instant createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(final Instant updatedAt) { this.updatedAt = updatedAt; }
    public Map<String, Object> getInitialProcessVars() { return initialProcessVars; }
    public void setInitialProcessVars(final Map<String, Object> vars) { initialProcessVars = vars; }
    public Map<String, Map<String, Object>> getPendingResults() { return pendingResults; }
    public void setPendingResults(final Map<String, Map<String, Object>> results) { pendingResults = results; }
    public Map<String, Set<String>> getNodeCollections() { return nodeCollections; }
    public void setNodeCollections(final Map<String, Set<String>> collections) { nodeCollections = collections; }
    public Map<String, String> getNodeNames() { return nodeNames; }
    public void setNodeNames(final Map<String, String> nodeNames) { this.nodeNames = nodeNames; }
    /**
     * There is no setter, so history is replaced by changing this live list, and orphanRemoval
     * turns removed entries into row deletes.
     */
    public List<ExecutionRecordEntity> getExecutionHistory() { return executionHistory; }
}
