-- Recompiles the invalid objects of the schemas %SCHEMAS%.
begin
  for s in (select regexp_substr('%SCHEMAS%', '[^,]+', 1, level) name from dual
            connect by regexp_substr('%SCHEMAS%', '[^,]+', 1, level) is not null) loop
    dbms_utility.compile_schema(upper(s.name), false);
  end loop;
end;
/
