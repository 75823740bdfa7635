package com.welrilio.messenger.network
