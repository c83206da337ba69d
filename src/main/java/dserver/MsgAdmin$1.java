package dserver;

/**
 * Declares no members.
 */
class MsgAdmin$1 {
}
