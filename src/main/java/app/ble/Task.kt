/*
 * A unit of work whose execute method returns a TaskResult when it is done.
 */
package app.ble

interface Task {
    fun execute(): TaskResult
}
