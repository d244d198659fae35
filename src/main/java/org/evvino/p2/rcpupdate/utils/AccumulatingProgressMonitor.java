package org.evvino.p2.rcpupdate.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.swt.widgets.Display;

/**
 * Wraps a monitor of the UI, such as a progress dialog's, for a job that runs in another thread:
 * the progress calls reach the wrapped monitor on the display's thread.
 */
class AccumulatingProgressMonitor extends ProgressMonitorWrapper {

	private final Display display;

	AccumulatingProgressMonitor(IProgressMonitor monitor, Display display) {
		super(monitor);
		this.display = display;
	}

	@Override
	public void beginTask(String name, int totalWork) {
		// syncExec blocks the job's thread until the display's thread has run the call, so the
		// wrapped monitor gets the calls in the order the job made them.
		display.syncExec(() -> super.beginTask(name, totalWork));
	}

	@Override
	public void setTaskName(String name) {
		display.syncExec(() -> super.setTaskName(name));
	}

	@Override
	public void subTask(String name) {
		display.syncExec(() -> super.subTask(name));
	}

	@Override
	public void internalWorked(double work) {
		display.syncExec(() -> super.internalWorked(work));
	}

	@Override
	public void worked(int work) {
		display.syncExec(() -> super.worked(work));
	}

	@Override
	public void done() {
		display.syncExec(() -> super.done());
	}
}
