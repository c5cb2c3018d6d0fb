package ch.bribedex.sphmtb.stats;

/**
 * Statistics of a training session, held by Session beside its stored columns.
 */
public class TrainingStatistics {
}
