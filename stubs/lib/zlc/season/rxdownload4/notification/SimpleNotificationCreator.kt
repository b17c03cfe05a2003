// Stand-in for the rxdownload4 download library: shows no notification.
package zlc.season.rxdownload4.notification

class SimpleNotificationCreator
