// Stand-in for the Chartboost SDK's Mediation type: the mediation platform's name and versions.
package com.chartboost.sdk

class Mediation(val mediationType: String, val libraryVersion: String, val adapterVersion: String)
