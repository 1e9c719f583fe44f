-- Part of the local stand-in XMPP server (stubs/xmpp): Prosody plugin that accepts a SASL
-- authentication id "user@<this host>". The app's Smack login("<id>@gmail.com", pw) sends the
-- whole string as authcid; stock Prosody nodepreps it, '@' is not allowed in a node, and it
-- answers <malformed-request/>. This strips "@<host>" first, then nodepreps, for every mechanism.
local nodeprep = require "util.encodings".stringprep.nodeprep;
local usermanager = require "core.usermanager";
local suffix = "@" .. module.host:lower();

local function strip_then_nodeprep(username)
	if #username > #suffix and username:sub(-#suffix):lower() == suffix then
		username = username:sub(1, -#suffix - 1);
	end
	return nodeprep(username);
end

-- runs before mod_saslauth's own handler (priority 0) for <auth/>
module:hook("stanza/urn:ietf:params:xml:ns:xmpp-sasl:auth", function(event)
	local session = event.origin;
	if session.type ~= "c2s_unauthed" then return; end
	if not session.sasl_handler or session.sasl_handler.selected then
		session.sasl_handler = usermanager.get_sasl_handler(module.host, session);
	end
	session.sasl_handler.profile.nodeprep = strip_then_nodeprep;
end, 10);
