/*
 * Wraps one queued service request: an action tag, the TimedCommand that does the work, and
 * optional Bundle extras handed to it. run arms a fresh latch in the worker and then executes it,
 * so a later await blocks until complete counts the latch down or the worker's timeout passes.
 * Equality and toString use only the action, so two commands with the same action compare equal
 * whatever their worker or extras.
 */
package kr.co.fenvalix.doorlock.service;

import android.os.Bundle;

final class ServiceCommand {
    enum Action { SCAN_START, SCAN_STOP, CONNECT, DISCONNECT, READ_RSSI, WRITE_DATA }

    private ServiceCommand(Action action, TimedCommand command) {
        this.action = action;
        worker = command;
    }

    ServiceCommand(Action action, TimedCommand command, Bundle extras) {
        this(action, command);
        this.extras = extras;
    }

    final Action getAction() {
        return action;
    }

    final boolean run() {
        worker.arm();
        return worker.execute(extras);
    }

    /**
     * The pending flag is discarded here; the only effect is that the worker resets its timeout to
     * its default.
     */
    final void refresh() {
        worker.isPending(extras);
    }

    final void await() {
        worker.await();
    }

    final void complete() {
        worker.countDown();
    }

    @Override
    public final boolean equals(Object object) {
        if (object == null || getClass() != object.getClass())
            return false;

        ServiceCommand serviceCommand = (ServiceCommand) object;
        return (this.action == serviceCommand.action);
    }

    @Override
    public final String toString() {
        return action.toString();
    }

    private Action action;
    private TimedCommand worker;
    private Bundle extras;
}
