package ch.bribedex.sphmtb.service.tasks;

import ch.bribedex.sphmtb.service.TrainingRecordingService;
import ch.bribedex.sphmtb.stats.TrainingStatistics;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the voice announcements of a recording. The frequency follows voice_frequency_key: 0 is
 * off, a positive value announces every that many seconds, a negative one every that many
 * kilometres (or miles with imperial units), checked after each stored sample.
 */
public class PeriodicTaskExecutor {
	private final TrainingRecordingService service;
	private final AnnouncementPeriodicTaskFactory factory;
	private AnnouncementPeriodicTaskFactory.AnnouncementTask task;
	private Timer timer;
	private int measureUnits = 0;
	private int taskFrequency = 0;
	/**
	 * Total distance in metres at which the next distance announcement is due.
	 */
	private double nextDistance;

	public PeriodicTaskExecutor(TrainingRecordingService service, AnnouncementPeriodicTaskFactory factory) {
		this.service = service;
		this.factory = factory;
	}

	public synchronized void setMeasureUnits(int measureUnits) {
		this.measureUnits = measureUnits;
	}

	/**
	 * While running, the announcements are set up again with the new frequency.
	 */
	public synchronized void setTaskFrequency(int taskFrequency) {
		this.taskFrequency = taskFrequency;
		if (task != null) {
			restore();
		}
	}

	/**
	 * Starts announcing; any earlier task is shut down first.
	 */
	public synchronized void restore() {
		shutdown();
		if (taskFrequency == 0) {
			return;
		}
		task = factory.create(service);
		if (taskFrequency > 0) {
			long period = taskFrequency * 1000L;
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					announce();
				}
			}, period, period);
		} else {
			nextDistance = nextDistanceAfter(getTotalDistance());
		}
	}

	/**
	 * Announces when the distance step has been passed.
	 */
	public synchronized void update() {
		if (task == null || taskFrequency > 0) {
			return;
		}
		double totalDistance = getTotalDistance();
		if (totalDistance >= nextDistance) {
			announce();
			nextDistance = nextDistanceAfter(totalDistance);
		}
	}

	public synchronized void shutdown() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.shutdown();
			task = null;
		}
	}

	private synchronized void announce() {
		if (task != null) {
			task.announce(service.getTrainingStatistics(), measureUnits);
		}
	}

	private double getTotalDistance() {
		TrainingStatistics stats = service.getTrainingStatistics();
		return stats == null ? 0 : stats.getTotalDistance();
	}

	private double nextDistanceAfter(double distance) {
		double step = -taskFrequency * (measureUnits == 0 ? 1000 : 1609.344);
		return (Math.floor(distance / step) + 1) * step;
	}
}
