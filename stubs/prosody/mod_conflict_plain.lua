-- Stand-in for the app's XMPP server: loaded by stubs/prosody/prosody.cfg.lua into Debian's prosody.
-- A second login of an account with a resource already online replaces the old session with a
-- bare <conflict/> stream error, which the app's code expects. prosody's own conflict error adds a
-- <text/> element after <conflict/>, which Smack 3.2.1 (PacketParserUtils.parseStreamError) takes
-- for the error's condition, so the app could not tell a login elsewhere from a dropped line.
module:hook("pre-resource-bind", function(event)
	local session = event.session;
	local user = prosody.hosts[session.host].sessions[session.username];
	local old = user and user.sessions[event.resource];
	if old then
		old:close("conflict"); -- the old session is gone before prosody's own conflict check
	end
end);
