-- Stops the install unless each of the schemas %SCHEMAS% exists.
whenever sqlerror exit sql.sqlcode
declare
  n number;
begin
  for s in (select regexp_substr('%SCHEMAS%', '[^,]+', 1, level) name from dual
            connect by regexp_substr('%SCHEMAS%', '[^,]+', 1, level) is not null) loop
    select count(*) into n from all_users where username = upper(s.name);
    if n = 0 then
      raise_application_error(-20001, 'Schema ' || s.name || ' does not exist');
    end if;
  end loop;
end;
/
whenever sqlerror continue
