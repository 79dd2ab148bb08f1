package com.velnozo.dolphindict.event

/** EventBus event, posted with no payload. */
class JoinedStateChanged
