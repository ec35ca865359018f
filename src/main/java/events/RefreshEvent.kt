package events

/**
 * The account changed (a family bind or an account binding went through) and the main page
 * should refresh.
 */
class RefreshEvent
